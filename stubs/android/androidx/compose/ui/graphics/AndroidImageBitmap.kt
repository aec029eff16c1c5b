// Stands in for androidx.compose.ui.graphics.asImageBitmap() of Compose for Android: copies the
// android.graphics.Bitmap's pixels into a Compose desktop ImageBitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.awt.image.BufferedImage

/**
 * Copies the pixels once, so later Bitmap changes stay unseen, unlike Android's wrapping
 * ImageBitmap.
 */
fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        .apply { setRGB(0, 0, width, height, pixels, 0, width) }
        .toComposeImageBitmap()
}
