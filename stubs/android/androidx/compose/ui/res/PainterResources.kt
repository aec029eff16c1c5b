// Stands in for androidx.compose.ui.res.painterResource(id) of Compose for Android: decodes the
// drawable from the context's resources with BitmapFactory and paints it with Compose desktop.
package androidx.compose.ui.res

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext

@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(resources, id) {
        // Only bitmap drawables decode here; Android's painterResource also loads vector XML.
        BitmapPainter(BitmapFactory.decodeResource(resources, id).asImageBitmap())
    }
}
