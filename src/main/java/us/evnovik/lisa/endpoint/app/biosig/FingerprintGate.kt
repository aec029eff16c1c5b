/*
 * Shows a full-screen Compose gate that unlocks only after a biometric prompt succeeds. It prefers
 * a strong biometric tied to an AndroidKeyStore AES key and otherwise uses a weak biometric with
 * no key. A lifecycle-bound effect calls launchPrompt whenever the screen is resumed or the retry
 * counter changes. launchPrompt picks the authenticator class, builds the cipher through
 * createStep1CryptoObject, initStep1Cipher and ensureStep1Key, and shows the prompt. The prompt
 * callback writes the remembered state that drives the status line and diagnostics panel, and
 * calls onUnlocked only on an accepted success.
 */
package us.evnovik.lisa.endpoint.app.biosig

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlinx.coroutines.awaitCancellation

/**
 * Alias of the single AES key this gate keeps in AndroidKeyStore. ensureStep1Key, initStep1Cipher
 * and deleteStep1Key all look it up by this name, so changing it leaves any key made under the old
 * name in place and creates a new one.
 */
private const val STEP1_KEY_ALIAS = "MotherLisaStep1"
private const val TAG = "FingerprintGate"

/**
 * Biometric gate screen. Prompts for a strong biometric bound to an AndroidKeyStore key,
 * falling back to a weak biometric without a CryptoObject, and shows on-screen diagnostics.
 */
@Composable
fun FingerprintGate(
    onUnlocked: () -> Unit,
    allowSkip: Boolean = false,
    onSkip: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Null when the hosting context is not a FragmentActivity. BiometricPrompt needs one, so
    // launchPrompt then shows an error instead of a prompt.
    val activity = context as? FragmentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    // Non-null means the gate is in an error state. The text replaces the hint below and is drawn
    // in red.
    var lockedMessage by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button. As a LaunchedEffect key, each change cancels and restarts the
    // effect, so a fresh prompt is launched.
    var promptNonce by remember { mutableStateOf(0) }

    // Debug diagnostics shown on screen
    var diagStrong by remember { mutableStateOf<Int?>(null) }
    var diagWeak by remember { mutableStateOf<Int?>(null) }
    // Stays null on the weak path and before any strong attempt. It is true or false once a strong
    // attempt has tried to build the keystore cipher.
    var diagCryptoOk by remember { mutableStateOf<Boolean?>(null) }
    var diagErrorCode by remember { mutableStateOf<Int?>(null) }
    var diagErrString by remember { mutableStateOf<String?>(null) }
    var diagNote by remember { mutableStateOf("waiting…") }

    // Asks for BIOMETRIC_STRONG first and falls back to BIOMETRIC_WEAK, returning the chosen flag
    // and a label used in the success note and log. It returns null after setting lockedMessage
    // when neither is usable. For example, strong NONE_ENROLLED with weak NO_HARDWARE gives "Auth
    // failed — No biometric enrolled (...); weak=No biometric hardware".
    fun resolveAuthenticators(mgr: BiometricManager): Pair<Int, String>? {
        val strong = BiometricManager.Authenticators.BIOMETRIC_STRONG
        val strongResult = mgr.canAuthenticate(strong)
        diagStrong = strongResult
        if (strongResult == BiometricManager.BIOMETRIC_SUCCESS) return strong to "fingerprint (strong)"

        val weak = BiometricManager.Authenticators.BIOMETRIC_WEAK
        val weakResult = mgr.canAuthenticate(weak)
        diagWeak = weakResult
        if (weakResult == BiometricManager.BIOMETRIC_SUCCESS) {
            Log.w(TAG, "BIOMETRIC_STRONG unavailable (${describeCanAuthenticate(strongResult)}); using WEAK")
            return weak to "biometric (weak)"
        }

        val strongMessage = "Auth failed — ${describeCanAuthenticate(strongResult)}"
        val weakMessage = describeCanAuthenticate(weakResult)
        lockedMessage = "$strongMessage; weak=${weakMessage}"
        diagNote = "canAuthenticate blocked"
        diagErrorCode = null
        diagErrString = lockedMessage
        return null
    }

    // Shows one prompt, or records why not and returns. No early return calls onUnlocked, so the
    // gate stays locked until a retry or a new resume calls this again.
    fun launchPrompt(activity: FragmentActivity?, onUnlocked: () -> Unit) {
        if (activity == null) {
            lockedMessage = "Auth failed — activity is not FragmentActivity"
            diagNote = "not FragmentActivity"
            diagErrString = lockedMessage
            return
        }
        // The prompt is attached to the activity, so it is shown only while the activity is
        // resumed. No error text is set here, because the lifecycle effect calls again on the next
        // resume.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            Log.w(TAG, "Skipping BiometricPrompt: activity not RESUMED")
            diagNote = "lifecycle!=RESUMED"
            return
        }
        val biometricManager = BiometricManager.from(activity)
        diagStrong = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        )
        diagWeak = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        )

        // The ?: return exits when neither authenticator class is available; resolveAuthenticators
        // has already recorded the reason.
        val (authenticators, label) = resolveAuthenticators(biometricManager) ?: return

        // Only the strong class gets a key-bound CryptoObject, because ensureStep1Key creates the
        // key to require a strong biometric for each use.
        val useStrongCrypto = authenticators == BiometricManager.Authenticators.BIOMETRIC_STRONG
        val cryptoObject = if (useStrongCrypto) createStep1CryptoObject() else null
        diagCryptoOk = if (useStrongCrypto) cryptoObject != null else null

        // On the strong path a missing cipher stops here rather than falling back to weak. This
        // means strong success is never accepted without the key check.
        if (useStrongCrypto && cryptoObject == null) {
            lockedMessage = "Auth failed — CryptoObject / MotherLisaStep1 keystore init failed"
            diagNote = "CryptoObject init FAILED"
            diagErrString = lockedMessage
            return
        }

        diagNote = if (useStrongCrypto) "prompt strong+crypto" else "prompt weak (no crypto)"

        // Callbacks are delivered on the main thread, so the state writes inside them happen
        // there.
        val executor = ContextCompat.getMainExecutor(activity)

        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // On the strong path the key-bound cipher only runs after a real strong
                // authentication, so a success it cannot back keeps the gate locked.
                if (cryptoObject != null && runCatching { cryptoObject.cipher.doFinal(ByteArray(16)) }.isFailure) {
                    // Reached when the probe doFinal throws. The probe encrypts 16 zero bytes, one
                    // AES block, which gives 32 bytes after PKCS7 padding, and its output is
                    // discarded. The prompt has already closed, so only Try again or a new resume
                    // prompts again.
                    lockedMessage = "Auth failed — CryptoObject / MotherLisaStep1 key not unlocked"
                    diagNote = "CryptoObject check FAILED"
                    diagErrString = lockedMessage
                    return
                }
                // Clears any error left by an earlier attempt before handing control to the
                // caller.
                lockedMessage = null
                diagErrorCode = null
                diagErrString = null
                // result.cryptoObject is non-null only when the prompt was started with the
                // cipher, which happens only on the strong path.
                diagNote = "unlocked via $label crypto=${result.cryptoObject != null}"
                Log.i(TAG, "Step1 unlocked via $label (crypto=${result.cryptoObject != null})")
                onUnlocked()
            }

            // Terminal errors land here, including the Cancel negative button and user dismissal.
            // The prompt is closed and the gate waits for a retry or a new resume.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                lockedMessage = "Auth failed — $errString"
                diagErrorCode = errorCode
                diagErrString = errString.toString()
                diagNote = "onAuthenticationError"
                Log.w(TAG, "Biometric error $errorCode: $errString")
            }

            // Called for a rejected biometric while the prompt stays open for another try. The
            // panel shows -1 for this case because the callback supplies no code.
            override fun onAuthenticationFailed() {
                lockedMessage = "Auth failed — biometric not recognized"
                diagErrorCode = -1
                diagErrString = "biometric not recognized"
                diagNote = "onAuthenticationFailed"
            }
        }

        val prompt = BiometricPrompt(activity, executor, callback)
        // The builder requires a negative button whenever DEVICE_CREDENTIAL is not allowed, which
        // holds for both classes here. Turning confirmation off lets a passive biometric succeed
        // without an extra tap.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Mother Lisa")
            .setSubtitle(if (useStrongCrypto) "Fingerprint required" else "Biometric unlock required")
            .setAllowedAuthenticators(authenticators)
            .setConfirmationRequired(false)
            .setNegativeButtonText("Cancel")
            .build()

        // A non-null CryptoObject means the strong path was taken; success is then checked against
        // the keystore key before the gate unlocks.
        if (cryptoObject != null) {
            prompt.authenticate(promptInfo, cryptoObject)
        } else {
            prompt.authenticate(promptInfo)
        }
    }

    // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels it when
    // it drops below. awaitCancellation keeps the block suspended, so the prompt launches once per
    // resume rather than in a loop.
    LaunchedEffect(promptNonce, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            launchPrompt(activity, onUnlocked)
            awaitCancellation()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0F))
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "MOTHER LISA",
            color = Color(0xFFC9A84C),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 4.sp
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = if (allowSkip) "Fingerprint (optional)" else "Fingerprint",
            color = Color(0xFFE8E8E8),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(8.dp))
        // Error text takes precedence. Otherwise the hint mentions continuing without fingerprint
        // only when allowSkip is true.
        val msg = lockedMessage ?: if (allowSkip) {
            "Verify to unlock, or continue without fingerprint"
        } else {
            "Verify to continue"
        }
        Text(
            text = msg,
            color = if (lockedMessage != null) Color(0xFFFF4444) else Color(0xFF888888),
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(16.dp))
        // Diagnostics panel
        Text(
            text = buildString {
                append("BIO DEBUG (temp all builds)\n")
                append("strong canAuth=${diagStrong ?: "?"} (${diagStrong?.let { describeCanAuthenticate(it) } ?: "?"})\n")
                append("weak canAuth=${diagWeak ?: "?"} (${diagWeak?.let { describeCanAuthenticate(it) } ?: "?"})\n")
                // The null label also appears before any attempt and after exits that never reach
                // cipher creation, since diagCryptoOk is only set on the way to a prompt.
                append("CryptoObject init=").append(
                    when (diagCryptoOk) {
                        true -> "OK"
                        false -> "FAILED"
                        null -> "n/a (weak path)"
                    }
                ).append('\n')
                append("last errorCode=${diagErrorCode ?: "—"}\n")
                append("last errString=${diagErrString ?: "—"}\n")
                append("note=${diagNote}")
            },
            modifier = Modifier
                .background(Color(0xFF1A1200))
                .padding(12.dp),
            color = Color(0xFFFFCC66),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Start
        )

        Spacer(Modifier.height(28.dp))
        // Clears the visible error and bumps promptNonce. The prompt relaunches only once the
        // restarted effect finds the lifecycle at RESUMED.
        Button(
            onClick = {
                lockedMessage = null
                diagErrorCode = null
                diagErrString = null
                diagNote = "retry…"
                promptNonce += 1
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF7B61FF)
            )
        ) {
            Text("Try again")
        }

        // The skip button needs both allowSkip and a handler. allowSkip alone changes only the
        // texts.
        if (allowSkip && onSkip != null) {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onSkip,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2A2A35)
                )
            ) {
                Text("Skip for now")
            }
        }
    }
}

/**
 * Maps BiometricManager.canAuthenticate result codes to short texts for the status line, log and
 * panel. Unlisted codes are shown by number.
 */
private fun describeCanAuthenticate(code: Int): String =
    when (code) {
        BiometricManager.BIOMETRIC_SUCCESS -> "ok"
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "No biometric hardware"
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "Biometric hardware unavailable"
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "No biometric enrolled (add fingerprint/face in Settings)"
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "Security update required"
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "Authenticator combination unsupported"
        BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> "Biometric status unknown"
        else -> "Biometric check failed (code $code)"
    }

/** Returns null if the keystore-backed cipher cannot be initialized. */
private fun createStep1CryptoObject(): BiometricPrompt.CryptoObject? {
    // cipher.init throws KeyPermanentlyInvalidatedException once the key is invalidated, here by a
    // new biometric enrollment. The key is then deleted and one rebuild is tried. Any other
    // failure, or a second failure, yields null, which launchPrompt treats as a locked gate.
    return try {
        initStep1Cipher()
    } catch (e: KeyPermanentlyInvalidatedException) {
        Log.w(TAG, "MotherLisaStep1 invalidated; recreating", e)
        deleteStep1Key()
        try {
            initStep1Cipher()
        } catch (e2: Exception) {
            Log.e(TAG, "MotherLisaStep1 recreate failed", e2)
            null
        }
    } catch (e: Exception) {
        Log.e(TAG, "MotherLisaStep1 CryptoObject failed", e)
        null
    }
}

/**
 * Creates the key if needed, then initializes an AES/CBC/PKCS7 cipher for encryption. Using that
 * cipher requires the biometric prompt to authenticate it first.
 */
private fun initStep1Cipher(): BiometricPrompt.CryptoObject {
    ensureStep1Key()
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // A missing or non-secret entry makes this line throw; createStep1CryptoObject catches it as a
    // general Exception.
    val key = keyStore.getKey(STEP1_KEY_ALIAS, null) as SecretKey
    val cipher = Cipher.getInstance(
        "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_CBC}/" +
            KeyProperties.ENCRYPTION_PADDING_PKCS7
    )
    cipher.init(Cipher.ENCRYPT_MODE, key)
    return BiometricPrompt.CryptoObject(cipher)
}

private fun ensureStep1Key() {
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // An existing key is reused as is, so changes to the parameters below affect only newly
    // created keys.
    if (keyStore.containsAlias(STEP1_KEY_ALIAS)) return

    val keyGenerator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore"
    )
    val builder = KeyGenParameterSpec.Builder(
        STEP1_KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
        .setUserAuthenticationRequired(true)
        .setInvalidatedByBiometricEnrollment(true)

    // From API 30, a timeout of 0 with AUTH_BIOMETRIC_STRONG requires a strong biometric for every
    // use of the key. Older APIs express the same per-use rule with a validity of -1.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        builder.setUserAuthenticationParameters(
            0,
            KeyProperties.AUTH_BIOMETRIC_STRONG
        )
    } else {
        @Suppress("DEPRECATION")
        builder.setUserAuthenticationValidityDurationSeconds(-1)
    }

    keyGenerator.init(builder.build())
    keyGenerator.generateKey()
    Log.i(TAG, "Created AndroidKeyStore AES key $STEP1_KEY_ALIAS")
}

/**
 * Errors are logged and swallowed, so createStep1CryptoObject still goes on to attempt the
 * rebuild.
 */
private fun deleteStep1Key() {
    try {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keyStore.containsAlias(STEP1_KEY_ALIAS)) {
            keyStore.deleteEntry(STEP1_KEY_ALIAS)
        }
    } catch (e: Exception) {
        Log.w(TAG, "Failed deleting $STEP1_KEY_ALIAS", e)
    }
}
