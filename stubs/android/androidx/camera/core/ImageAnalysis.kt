// Stand-in for androidx.camera:camera-core (ImageAnalysis, ImageProxy, CameraSelector), published only on
// Google's Maven repository. Frames come from ProcessCameraProvider's stand-in camera.
package androidx.camera.core

import android.graphics.Bitmap
import java.util.concurrent.Executor

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    fun toBitmap(): Bitmap
    override fun close()
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

/**
 * backpressureStrategy is only stored and never consulted on delivery, unlike CameraX, which drops
 * or blocks frames by it.
 */
class ImageAnalysis private constructor(val backpressureStrategy: Int) {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile
    private var target: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    fun clearAnalyzer() {
        target = null
    }

    /** Hands a frame to the analyzer on its executor; without an analyzer the frame is dropped. */
    fun deliver(image: ImageProxy) {
        val (executor, analyzer) = target ?: return image.close()
        executor.execute { analyzer.analyze(image) }
    }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST

        fun setBackpressureStrategy(strategy: Int) = apply { this.strategy = strategy }

        fun build() = ImageAnalysis(strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val STRATEGY_BLOCK_PRODUCER = 1
    }
}
