// Stand-in for androidx.activity:activity-compose (rememberLauncherForActivityResult), published only on
// Google's Maven repository. The launcher starts the contract's intent with startActivityForResult on the
// activity in LocalContext and hands the result from onActivityResult to the callback; a contract that can
// answer at once (permissions already granted, checked with checkSelfPermission) answers without an intent,
// from the main looper.
package androidx.activity.compose

import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: () -> ActivityResultContract<I, O>,
    private val deliver: (O) -> Unit,
) : ActivityResultLauncher<I>() {
    /**
     * -1 until registered; androidx throws if launched before.
     */
    internal var requestCode = -1

    override fun launch(input: I) {
        val contract = contract()
        val synchronous = contract.getSynchronousResult(activity, input)
        if (synchronous != null) {
            // As androidx does: the answer comes from the main looper, after launch has returned.
            Handler(Looper.getMainLooper()).post { deliver(synchronous.value) }
            return
        }
        // Permission requests are started as an activity too; androidx's activity calls
        // requestPermissions for that intent instead.
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    var context = LocalContext.current
    while (context !is ComponentActivity && context is ContextWrapper) context = context.baseContext
    val activity = context as? ComponentActivity
        ?: error("rememberLauncherForActivityResult needs a ComponentActivity in LocalContext")
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(activity) {
        ManagedActivityResultLauncher(activity, { currentContract.value }) { currentOnResult.value(it) }
    }
    DisposableEffect(launcher) {
        launcher.requestCode = activity.registerForResult { resultCode, data ->
            currentOnResult.value(currentContract.value.parseResult(resultCode, data))
        }
        onDispose { activity.unregisterForResult(launcher.requestCode) }
    }
    return launcher
}
