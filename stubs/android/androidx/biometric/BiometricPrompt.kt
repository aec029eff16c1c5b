// Stand-in for androidx.biometric:biometric (BiometricPrompt), published only on Google's Maven repository.
// authenticate reports through the given executor what the sensor gives: success unless a test sets
// [BiometricPrompt.sensor] to fail or to report an error.
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor
import javax.crypto.Cipher

@Suppress("UNUSED_PARAMETER")
class BiometricPrompt(
    activity: FragmentActivity,
    private val executor: Executor,
    private val callback: AuthenticationCallback,
) {
    fun authenticate(info: PromptInfo) = report(null)

    fun authenticate(info: PromptInfo, crypto: CryptoObject) = report(crypto)

    private fun report(crypto: CryptoObject?) {
        prompts++
        val outcome = sensor
        executor.execute { outcome(callback, AuthenticationResult(crypto)) }
    }

    abstract class AuthenticationCallback {
        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}
        open fun onAuthenticationFailed() {}
    }

    class AuthenticationResult(val cryptoObject: CryptoObject?)

    class CryptoObject(val cipher: Cipher)

    class PromptInfo private constructor() {
        class Builder {
            fun setTitle(title: CharSequence) = this
            fun setSubtitle(subtitle: CharSequence?) = this
            fun setAllowedAuthenticators(authenticators: Int) = this
            fun setConfirmationRequired(required: Boolean) = this
            fun setNegativeButtonText(text: CharSequence) = this
            /**
             * Builds without checks; the library's build throws when the title or, without device
             * credential, the negative button text is missing.
             */
            fun build() = PromptInfo()
        }
    }

    companion object {
        const val ERROR_HW_UNAVAILABLE = 1
        const val ERROR_TIMEOUT = 3
        const val ERROR_LOCKOUT = 7
        const val ERROR_USER_CANCELED = 10
        const val ERROR_NEGATIVE_BUTTON = 13

        /** What the sensor reports to the next prompts; a recognised finger unless a test changes it. */
        @JvmStatic
        var sensor: (AuthenticationCallback, AuthenticationResult) -> Unit = { callback, result ->
            callback.onAuthenticationSucceeded(result)
        }

        /** How many prompts were shown. */
        @JvmStatic
        var prompts = 0
    }
}
