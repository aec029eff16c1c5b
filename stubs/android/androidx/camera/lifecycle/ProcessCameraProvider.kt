// Stand-in for androidx.camera:camera-lifecycle (ProcessCameraProvider), published only on Google's Maven
// repository. The stand-in camera films a plain generated picture (a lit oval on a dark ground that drifts a
// little and flickers slightly from frame to frame) at about 30 frames a second, one frame at a time (the next
// after the analyzer closed the last), while an analysis use case is bound and its lifecycle is started.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.sin

class ProcessCameraProvider private constructor() {
    private val bound = mutableMapOf<ImageAnalysis, Thread>()

    /**
     * The camera selector is ignored and nothing is returned, where CameraX returns the bound
     * Camera; binding a use case twice keeps its first owner.
     */
    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: ImageAnalysis) {
        for (useCase in useCases) {
            if (useCase in bound) continue
            bound[useCase] = thread(isDaemon = true, name = "camera-standin") { film(lifecycleOwner, useCase) }
        }
    }

    @Synchronized
    fun unbind(vararg useCases: ImageAnalysis) {
        useCases.forEach { bound.remove(it)?.interrupt() }
    }

    @Synchronized
    fun unbindAll() {
        bound.values.forEach { it.interrupt() }
        bound.clear()
    }

    @Synchronized
    private fun isBound(useCase: ImageAnalysis) = bound[useCase] === Thread.currentThread()

    private fun film(owner: LifecycleOwner, useCase: ImageAnalysis) {
        var frameNumber = 0
        try {
            while (isBound(useCase)) {
                val state = owner.lifecycle.currentState
                if (state == Lifecycle.State.DESTROYED) break
                val frameStart = System.currentTimeMillis()
                if (state.isAtLeast(Lifecycle.State.STARTED)) {
                    val closed = CountDownLatch(1)
                    useCase.deliver(GeneratedFrame(frameNumber++) { closed.countDown() })
                    closed.await(2, TimeUnit.SECONDS)
                }
                Thread.sleep(maxOf(1L, FRAME_INTERVAL_MS - (System.currentTimeMillis() - frameStart)))
            }
        } catch (_: InterruptedException) {
        }
        synchronized(this) { if (bound[useCase] === Thread.currentThread()) bound.remove(useCase) }
    }

    private class GeneratedFrame(private val number: Int, private val onClose: () -> Unit) : ImageProxy {
        override val width = FRAME_WIDTH
        override val height = FRAME_HEIGHT

        override fun toBitmap(): Bitmap {
            val pixels = IntArray(width * height)
            val centerX = width / 2f + 14f * sin(number / 5f)
            val centerY = height / 2f
            val light = 200 + (number % 7) * 4
            for (y in 0 until height) for (x in 0 until width) {
                val dx = (x - centerX) / (width * 0.22f)
                val dy = (y - centerY) / (height * 0.38f)
                pixels[y * width + x] = if (dx * dx + dy * dy <= 1f) {
                    rgb(light, light * 3 / 4, light * 3 / 5)
                } else {
                    rgb(24, 24, 32)
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        }

        override fun close() = onClose()

        private fun rgb(r: Int, g: Int, b: Int) = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    companion object {
        private const val FRAME_WIDTH = 320
        private const val FRAME_HEIGHT = 240
        private const val FRAME_INTERVAL_MS = 33L
        private val instance = ProcessCameraProvider()

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
