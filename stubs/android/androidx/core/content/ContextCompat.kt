// Stand-in for androidx.core:core (ContextCompat), published only on Google's Maven repository: the members the
// app calls, on the framework's own calls (minSdk 26).
package androidx.core.content

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executor

object ContextCompat {
    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent): ComponentName? =
        context.startForegroundService(intent)

    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor

    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
