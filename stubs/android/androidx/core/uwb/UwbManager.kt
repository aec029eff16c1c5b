// Stand-in for androidx.core.uwb:uwb (UwbManager), published only on Google's Maven repository. This device has
// no UWB hardware: creating the manager fails as it does on such a device, and callers fall back to BLE.
package androidx.core.uwb

import android.content.Context

interface UwbManager {
    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun createInstance(context: Context): UwbManager =
            throw UnsupportedOperationException("UWB is not supported on this device")
    }
}
