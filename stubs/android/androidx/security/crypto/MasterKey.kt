// Stands in for androidx.security.crypto.MasterKey (security-crypto is not on Maven Central).
// Holds only the chosen scheme: EncryptedSharedPreferences here stores without encryption.
package androidx.security.crypto

import android.content.Context

class MasterKey private constructor(val keyScheme: KeyScheme) {
    enum class KeyScheme { AES256_GCM }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        /**
         * Defaults to AES256_GCM; the library's build throws unless a scheme is set.
         */
        private var scheme = KeyScheme.AES256_GCM

        fun setKeyScheme(keyScheme: KeyScheme): Builder = apply { scheme = keyScheme }

        fun build(): MasterKey = MasterKey(scheme)
    }
}
