/*
 * Runs a one-shot face capture as a CameraX analyser over 40 frames. Each frame becomes a bitmap
 * that goes through two optional TFLite models (an embedding model and a landmark model) and two
 * pixel heuristics (eye openness and left/right/top/bottom brightness balance). Results build up
 * in instance fields that are never reset. After every frame, `onFrame` receives a
 * `FaceFrameState`. On exactly the 40th frame, `onComplete` receives the averaged embedding, the
 * last landmark ratios and the liveness flags, so each instance serves a single capture.
 */
package us.evnovik.lisa.endpoint.app.biosig

import android.graphics.Bitmap
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter
import kotlin.math.abs

// ---------------------------------------------------------------------------
// FaceFrameCollector — camera analyser that captures 40 face frames
// ---------------------------------------------------------------------------

internal class FaceFrameCollector(
    private val faceInterpreter: Interpreter?,
    private val landmarkInterpreter: Interpreter?,
    private val expectedDirection: String,
    private val onFrame: ((FaceFrameState) -> Unit)?,
    private val onComplete: (FaceCaptureResult) -> Unit,
) : ImageAnalysis.Analyzer {

    private val TOTAL_FRAMES = 40
    private val BLINK_THRESHOLD = 3
    /**
     * This threshold is a frame count, not a pixel distance: the movement direction is only
     * evaluated from the 8th frame onward.
     */
    private val MOVE_THRESHOLD = 8

    private var frameCount = 0
    private var captureTs: Long = 0L

    private val embeddings = mutableListOf<FloatArray>()
    /**
     * Holds the most recent successful landmark result; frames where the model fails or is absent
     * do not overwrite it.
     */
    private var lastLandmarks: LandmarkRatios? = null
    private var blinkCount = 0
    private var moveDir = ""
    private var blinkOk = false
    /**
     * Both liveness flags latch: once set true, nothing in this class clears them.
     */
    private var moveOk = false

    // Blink state
    private var prevEyeRatio = 0f

    // Movement state
    private var prevPitchMean = 0f
    private var prevYawMean = 0f
    /**
     * These are running sums of absolute frame-to-frame change that never decay. The first frame
     * compares against 0, so its own pose value is included.
     */
    private var pitchDelta = 0f
    private var yawDelta = 0f

    override fun analyze(image: ImageProxy) {
        if (frameCount == 0) captureTs = System.currentTimeMillis()
        frameCount++

        val bmp = image.toBitmap()
        // The proxy is closed straight after conversion, because ImageAnalysis delivers no further
        // frames until it is closed; all later work uses the bitmap.
        image.close()

        // 1. Face embedding
        val emb = runFaceEmbedding(bmp)
        if (emb != null) embeddings.add(emb)

        // 2. Face landmarks
        val lm = runLandmarkModel(bmp)
        if (lm != null) lastLandmarks = lm

        // 3. Blink detection via simple luminance-based eye-openness heuristic
        val eyeRatio = estimateEyeOpenness(bmp)
        // A blink is a drop from above 0.12 to below 0.06 between consecutive frames, e.g. 0.15
        // then 0.05. Because `prevEyeRatio` starts at 0, the first frame cannot count.
        if (prevEyeRatio > 0.12f && eyeRatio < 0.06f) blinkCount++
        if (blinkCount >= BLINK_THRESHOLD) blinkOk = true
        prevEyeRatio = eyeRatio

        // 4. Micro-movement detection via pixel-mean centroid shift
        val (pitch, yaw) = estimateHeadPose(bmp)
        pitchDelta += abs(pitch - prevPitchMean)
        yawDelta += abs(yaw - prevYawMean)
        prevPitchMean = pitch
        prevYawMean = yaw

        // Yaw is tested before pitch, so large yaw change wins. Example: yawDelta 0.1 with yaw
        // -0.02 gives "left". Once `moveOk` is set, `moveDir` stays frozen at the matched value.
        if (frameCount >= MOVE_THRESHOLD && !moveOk) {
            moveDir = when {
                yawDelta > 0.08f && yaw < 0 -> "left"
                yawDelta > 0.08f && yaw > 0 -> "right"
                pitchDelta > 0.08f && pitch > 0 -> "nod"
                else -> ""
            }
            if (moveDir == expectedDirection.lowercase()) moveOk = true
        }

        // Live UI callback
        onFrame?.invoke(
            FaceFrameState(
                faceDetected = emb != null,
                blinkDetected = blinkOk,
                movementDetected = moveOk,
                movementDirection = moveDir,
            )
        )

        // Complete at the TOTAL_FRAMES-th frame, once; frames still arriving afterwards are ignored here.
        if (frameCount == TOTAL_FRAMES) {
            // If no frame produced an embedding, this is a 192-element zero vector. Missing
            // landmarks fall back to the fixed ratios below.
            val avgEmbedding = averageEmbeddings(embeddings)
            onComplete(
                FaceCaptureResult(
                    embedding = avgEmbedding.toList(),
                    landmarks = lastLandmarks ?: LandmarkRatios(
                        ipdRatio = 0.28f, noseChinRatio = 0.52f, jawForeheadRatio = 0.85f
                    ),
                    livenessBlinkDetected = blinkOk,
                    livenessMovementDetected = moveOk,
                    livenessMovementDirection = moveDir,
                    captureTimestamp = captureTs,
                )
            )
        }
    }

    // -------------------------------------------------------------------------
    // Model inference helpers
    // -------------------------------------------------------------------------

    private fun runFaceEmbedding(bitmap: Bitmap): FloatArray? {
        val interp = faceInterpreter ?: return null
        // The input is 112x112 RGB floats scaled to [-1, 1], so channel 255 becomes 1 and 0
        // becomes -1. The buffer holds 112*112*3*4 = 150528 bytes.
        val inputSize = 112
        val scaled = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true)
        val buf = ByteBuffer.allocateDirect(1 * inputSize * inputSize * 3 * 4).also {
            it.order(ByteOrder.nativeOrder())
        }
        buf.rewind()
        for (y in 0 until inputSize) {
            for (x in 0 until inputSize) {
                val px = scaled.getPixel(x, y)
                buf.putFloat(((px shr 16 and 0xFF).toFloat() / 127.5f) - 1f)
                buf.putFloat(((px shr 8 and 0xFF).toFloat() / 127.5f) - 1f)
                buf.putFloat(((px and 0xFF).toFloat() / 127.5f) - 1f)
            }
        }
        // The output length comes from the last dimension of the model's first output tensor, or
        // 192 if that lookup throws.
        val numDims = try {
            val shape = interp.getOutputTensor(0).shape()
            shape.last()
        } catch (e: Exception) { 192 }
        val out = Array(1) { FloatArray(numDims) }
        // Inference errors are logged and yield null, so the frame counts as having no face
        // detected.
        return try { interp.run(buf, out); out[0] } catch (e: Exception) {
            Log.w("BiosigCaptureEngine", "Face embedding error: ${e.message}"); null
        }
    }

    private fun runLandmarkModel(bitmap: Bitmap): LandmarkRatios? {
        val interp = landmarkInterpreter ?: return null
        // The input is 192x192 RGB floats scaled to [0, 1].
        val inputSize = 192
        val scaled = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true)
        val buf = ByteBuffer.allocateDirect(1 * inputSize * inputSize * 3 * 4).also {
            it.order(ByteOrder.nativeOrder())
        }
        buf.rewind()
        for (y in 0 until inputSize) {
            for (x in 0 until inputSize) {
                val px = scaled.getPixel(x, y)
                buf.putFloat((px shr 16 and 0xFF).toFloat() / 255f)
                buf.putFloat((px shr 8 and 0xFF).toFloat() / 255f)
                buf.putFloat((px and 0xFF).toFloat() / 255f)
            }
        }
        // 2-D and 4-D outputs are read as reported; any other shape as [1, 1404]
        val outShape = try { interp.getOutputTensor(0).shape() } catch (e: Exception) { intArrayOf(1, 1404) }
        // 468 points times 3 coordinates gives 1404 floats. At most that many are copied from the
        // model row; a shorter row leaves the remaining points at zero.
        val numPts = 468
        val ptsDim = 3 // x, y, z
        return try {
            val flatOut = FloatArray(numPts * ptsDim)
            if (outShape.size == 2) {
                val out2d = Array(outShape[0]) { FloatArray(outShape[1]) }
                interp.run(buf, out2d)
                out2d[0].copyInto(flatOut, 0, 0, minOf(flatOut.size, outShape[1]))
            } else if (outShape.size == 4) {
                val out4d = Array(outShape[0]) { Array(outShape[1]) { Array(outShape[2]) { FloatArray(outShape[3]) } } }
                interp.run(buf, out4d)
                // For 4-D output only the first innermost row is read, taking values from its last
                // dimension.
                out4d[0][0][0].copyInto(flatOut, 0, 0, minOf(flatOut.size, outShape[3]))
            } else {
                val out = Array(1) { FloatArray(numPts * ptsDim) }
                interp.run(buf, out)
                out[0].copyInto(flatOut, 0, 0, flatOut.size)
            }
            fun lx(i: Int) = flatOut[i * ptsDim + 0]
            fun ly(i: Int) = flatOut[i * ptsDim + 1]
            // The first ratio divides the x distance between points 263 and 33 by the 192-pixel
            // input width. In the second, the 0.001 floor applies only to the second term.
            // Example: y values 150, 100 and 30 for points 152, 1 and 10 give 50/(50+70) ≈ 0.417.
            val ipdRatio = abs(lx(263) - lx(33)) / inputSize.toFloat()
            val noseChinRatio = abs(ly(152) - ly(1)) / (abs(ly(152) - ly(1)) + abs(ly(1) - ly(10)).coerceAtLeast(0.001f))
            val jawForeheadRatio = abs(lx(454) - lx(234)) / abs(ly(152) - ly(10)).coerceAtLeast(0.001f)
            LandmarkRatios(ipdRatio, noseChinRatio, jawForeheadRatio)
        } catch (e: Exception) {
            Log.w("BiosigCaptureEngine", "Landmark model error: ${e.message}"); null
        }
    }

    private fun averageEmbeddings(list: List<FloatArray>): FloatArray {
        if (list.isEmpty()) return FloatArray(192)
        // Vectors may differ in length. Shorter ones add nothing beyond their end, yet every
        // position is still divided by the full list size: [2,4] and [4] average to [3,2].
        val dim = list.maxOf { it.size }
        val avg = FloatArray(dim)
        for (e in list) for (i in e.indices) avg[i] += e[i]
        return avg.map { it / list.size }.toFloatArray()
    }

    // Lightweight luminance-based eye-openness heuristic (0 = closed, 1 = open)
    private fun estimateEyeOpenness(bitmap: Bitmap): Float {
        val w = bitmap.width; val h = bitmap.height
        // The band covers rows 30%–42% of the height and columns 15%–85% of the width, both
        // inclusive. Only the red channel is averaged, giving a value in [0,1]; 0.15 is returned
        // if the band has no pixels.
        val eyeRow = (h * 0.30).toInt()..(h * 0.42).toInt()
        var brightSum = 0f; var count = 0
        for (y in eyeRow) for (x in (w * 0.15).toInt()..(w * 0.85).toInt()) {
            val px = bitmap.getPixel(x, y)
            brightSum += (px shr 16 and 0xFF) / 255f
            count++
        }
        return if (count > 0) brightSum / count else 0.15f
    }

    // Lightweight head-pose estimation from centroid displacement (pitch, yaw)
    private fun estimateHeadPose(bitmap: Bitmap): Pair<Float, Float> {
        val w = bitmap.width; val h = bitmap.height
        var lB = 0f; var rB = 0f; var tB = 0f; var bB = 0f
        val mid = w / 2; val vmid = h / 2
        for (y in 0 until h) for (x in 0 until w) {
            val px = bitmap.getPixel(x, y)
            val lum = ((px shr 16 and 0xFF) + (px shr 8 and 0xFF) + (px and 0xFF)) / 3f
            if (x < mid) lB += lum else rB += lum
            if (y < vmid) tB += lum else bB += lum
        }
        // Half-image brightness differences are normalised by the maximum total brightness, so
        // each value lies within about [-0.5, 0.5]. For example, a 100x100 image that is black on
        // the left and white on the right gives yaw 0.5. Positive yaw means the right half is
        // brighter, and positive pitch means the bottom half is brighter. With an odd width, the
        // middle column counts toward the right half.
        val total = (w * h * 255f)
        val yaw = (rB - lB) / total
        val pitch = (bB - tB) / total
        return Pair(pitch, yaw)
    }
}
