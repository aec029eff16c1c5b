// Stands in for androidx.compose.ui.platform.LocalContext of Compose for Android (compose-ui-android
// is not on Maven Central): the Context the composition runs in, provided by the host.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> {
    error("CompositionLocal LocalContext not present")
}
