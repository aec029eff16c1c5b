// Stand-in for androidx.activity:activity-compose (setContent), published only on Google's Maven repository.
// The content is kept on the activity (ComponentActivity.composeContent), wrapped so that LocalContext and
// LocalLifecycleOwner are the activity; the host (a test's runComposeUiTest, the start command's window)
// shows it.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * parent is ignored here; androidx composes under it.
 */
@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    composeContent = {
        CompositionLocalProvider(LocalContext provides activity, LocalLifecycleOwner provides activity) {
            content()
        }
    }
}
