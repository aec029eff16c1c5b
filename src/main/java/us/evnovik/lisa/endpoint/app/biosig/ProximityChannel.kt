package us.evnovik.lisa.endpoint.app.biosig

import android.content.Context
import android.util.Log
import androidx.core.uwb.UwbManager
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Secondary proximity verification channel.
 *
 * Reports "uwb" as the channel when a UWB manager could be created on this
 * device, and "ble" otherwise. Tracks the confirmed proximity status until
 * the session ends.
 */
object ProximityChannel {

    private const val TAG = "ProximityChannel"

    enum class Status { ABSENT, PRESENT_UWB, PRESENT_BLE, STUB }

    private val _status = MutableStateFlow(Status.ABSENT)
    val status: StateFlow<Status> = _status

    private var _deviceKey: String? = null
    private var _monitorJob: Job? = null
    private var _uwbManager: UwbManager? = null

    /**
     * A null key makes signToken return null until generateDeviceKey runs; calling init again
     * replaces both the key and the manager.
     */
    fun init(context: Context, deviceKey: String?) {
        _deviceKey = deviceKey
        // Initialize UWB — best-effort; fall back to BLE when unavailable
        _uwbManager = try {
            UwbManager.createInstance(context).also {
                Log.d(TAG, "UWB manager initialized")
            }
        } catch (e: Exception) {
            Log.d(TAG, "UWB not available on this device — BLE fallback active")
            null
        }
    }

    fun isUwbSupported(): Boolean = _uwbManager != null

    /**
     * Signs "tokenId:nonce:issuedAt" with the device key using HMAC-SHA256.
     *
     * Returns null when no device key is set or signing fails.
     */
    fun signToken(tokenId: String, nonce: String, issuedAt: Long): ProximityResponse? {
        val key = _deviceKey ?: return null
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            // The hex string's own bytes form the HMAC key, so a generated key is 64 bytes long,
            // not the 32 random bytes.
            mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
            val payload = "$tokenId:$nonce:$issuedAt"
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters.
            val sig = mac.doFinal(payload.toByteArray())
                .joinToString("") { "%02x".format(it) }

            ProximityResponse(
                tokenId = tokenId,
                nonce = nonce,
                issuedAt = issuedAt,
                deviceSignature = sig,
                channel = if (isUwbSupported()) "uwb" else "ble"
            )
        } catch (e: Exception) {
            Log.e(TAG, "Token sign failed", e)
            null
        }
    }

    fun onProximityConfirmed(channel: String) {
        // Unknown channel names count as BLE, and isPresent treats STUB as present too.
        _status.value = when (channel) {
            "uwb"  -> Status.PRESENT_UWB
            "stub" -> Status.STUB
            else   -> Status.PRESENT_BLE
        }
        Log.d(TAG, "Proximity confirmed via $channel")
    }

    fun onSessionEnded() {
        _status.value = Status.ABSENT
        _monitorJob?.cancel()
        _monitorJob = null
    }

    fun isPresent(): Boolean = _status.value != Status.ABSENT

    fun generateDeviceKey(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val key = bytes.joinToString("") { "%02x".format(it) }
        _deviceKey = key
        return key
    }
}
