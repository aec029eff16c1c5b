// Stand-in for androidx.biometric:biometric (BiometricManager), published only on Google's Maven repository.
// The device has a weak (class 2) biometric enrolled and no strong one: Robolectric has no AndroidKeyStore
// provider for the strong path's keystore-bound key.
package androidx.biometric

import android.content.Context

class BiometricManager private constructor() {

    object Authenticators {
        const val BIOMETRIC_STRONG = 0x000F
        const val BIOMETRIC_WEAK = 0x00FF
        const val DEVICE_CREDENTIAL = 1 shl 15
    }

    /**
     * Any combination, such as weak with device credential, gives unsupported here; the library
     * checks each authenticator.
     */
    fun canAuthenticate(authenticators: Int): Int = when (authenticators) {
        Authenticators.BIOMETRIC_WEAK -> BIOMETRIC_SUCCESS
        Authenticators.BIOMETRIC_STRONG -> BIOMETRIC_ERROR_NO_HARDWARE
        else -> BIOMETRIC_ERROR_UNSUPPORTED
    }

    companion object {
        const val BIOMETRIC_SUCCESS = 0
        const val BIOMETRIC_STATUS_UNKNOWN = -1
        const val BIOMETRIC_ERROR_UNSUPPORTED = -2
        const val BIOMETRIC_ERROR_HW_UNAVAILABLE = 1
        const val BIOMETRIC_ERROR_NONE_ENROLLED = 11
        const val BIOMETRIC_ERROR_NO_HARDWARE = 12
        const val BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED = 15

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun from(context: Context) = BiometricManager()
    }
}
