package us.evnovik.lisa.endpoint.app.biosig

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter

// ── Capture engine: camera + FaceFrameCollector for the face, microphone for the voice ──────────

object BiosigCaptureEngine {
    /**
     * A single shared object, so both interpreters are loaded once and reused by every capture.
     */
    private const val TAG = "BiosigCaptureEngine"
    private const val FACE_MODEL = "models/face_embedding.tflite"
    private const val LANDMARK_MODEL = "models/face_landmarks.tflite"

    /**
     * At this rate a chunk of SAMPLE_RATE / 10 is 1,600 samples, or 100 ms.
     */
    internal const val SAMPLE_RATE = 16_000
    // The capture screen counts down from 40 s; recording stops earlier once the speaker has
    // been silent for a while after speaking.
    private const val MAX_RECORD_MS = 40_000
    /**
     * At 100 ms per chunk, recording stops after 12 quiet chunks in a row.
     */
    private const val TRAILING_SILENCE_MS = 1_200
    /**
     * RMS in raw 16-bit sample units. It is the same level as the 500 / 32768 floor in
     * voiceFeatures.
     */
    private const val VOICE_RMS = 500.0

    private var faceInterpreter: Interpreter? = null
    private var landmarkInterpreter: Interpreter? = null

    /** Loads both face models from the assets once; a model that fails to load stays null. */
    fun init(context: Context) {
        // A model that stayed null is tried again on the next init.
        if (faceInterpreter == null) faceInterpreter = loadModel(context, FACE_MODEL)
        if (landmarkInterpreter == null) landmarkInterpreter = loadModel(context, LANDMARK_MODEL)
    }

    private fun loadModel(context: Context, path: String): Interpreter? = try {
        val bytes = context.assets.open(path).use { it.readBytes() }
        // Interpreter takes a direct buffer. The rewind after put resets the position so the whole
        // model is read.
        val buffer = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
        buffer.put(bytes).rewind()
        Interpreter(buffer)
    } catch (e: Exception) {
        Log.w(TAG, "Model $path unavailable: ${e.message}")
        null
    }

    /** Binds the front camera's image analysis to a FaceFrameCollector until it has its frames. */
    suspend fun captureFace(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        livenessDirection: String,
        onFrame: (FaceFrameState) -> Unit,
    ): FaceCaptureResult {
        init(context)
        // get() blocks on the provider future, so it runs on Dispatchers.IO.
        val provider = withContext(Dispatchers.IO) { ProcessCameraProvider.getInstance(context).get() }
        // KEEP_ONLY_LATEST drops frames while the collector is busy, so it sees the newest frame
        // rather than every frame.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // One thread, so the collector handles frames strictly one at a time.
        val executor = Executors.newSingleThreadExecutor()
        try {
            return suspendCancellableCoroutine { cont ->
                val collector = FaceFrameCollector(
                    faceInterpreter,
                    landmarkInterpreter,
                    livenessDirection,
                    onFrame,
                ) { result ->
                    analysis.clearAnalyzer()
                    // The analyzer is already cleared, so no later frame reaches the collector.
                    // The result must be delivered once, since a second resume throws.
                    cont.resume(result)
                }
                analysis.setAnalyzer(executor, collector)
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
            }
        } finally {
            // Runs on both result and cancellation, unbinding the camera before the executor
            // stops.
            provider.unbind(analysis)
            executor.shutdown()
        }
    }

    /** Records the spoken phrase from the microphone and computes its voice features. */
    @SuppressLint("MissingPermission")
    suspend fun captureVoice(context: Context, phrase: String, enrollMode: Boolean): VoiceCaptureResult =
        withContext(Dispatchers.IO) {
            // Taken before the recorder is built and passed on as the capture timestamp.
            val startedAt = System.currentTimeMillis()
            val chunk = ShortArray(SAMPLE_RATE / 10)
            val minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            val recorder = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuffer, chunk.size * 2),
            )
            check(recorder.state == AudioRecord.STATE_INITIALIZED) { "microphone unavailable" }
            val recorded = ArrayList<ShortArray>()
            var total = 0
            try {
                recorder.startRecording()
                var heardVoice = false
                var silentMs = 0
                // 16 samples per ms × 40,000 ms = 640,000 samples at most.
                while (total < SAMPLE_RATE / 1000 * MAX_RECORD_MS) {
                    // Lets cancellation stop the loop between chunks; the finally block still
                    // stops and releases the recorder.
                    ensureActive()
                    val n = recorder.read(chunk, 0, chunk.size)
                    // Zero or a negative error code ends recording and keeps what was already
                    // read.
                    if (n <= 0) break
                    // chunk is reused on every read, so only a copy of its first n samples is
                    // kept.
                    recorded += chunk.copyOf(n)
                    total += n
                    var energy = 0.0
                    for (i in 0 until n) energy += chunk[i].toDouble() * chunk[i]
                    // Silence is counted only after the first voiced chunk, so leading silence
                    // never ends recording. Any loud chunk resets the count.
                    if (sqrt(energy / n) >= VOICE_RMS) {
                        heardVoice = true
                        silentMs = 0
                    } else if (heardVoice) {
                        // A full chunk adds 1,600 × 1000 / 16,000 = 100 ms.
                        silentMs += n * 1000 / SAMPLE_RATE
                        if (silentMs >= TRAILING_SILENCE_MS) break
                    }
                }
            } finally {
                recorder.stop()
                recorder.release()
            }
            // Joins the chunks in order into one array of exactly total samples.
            val samples = ShortArray(total)
            var at = 0
            for (part in recorded) {
                part.copyInto(samples, at)
                at += part.size
            }
            Log.d(TAG, "Recorded ${total * 1000L / SAMPLE_RATE} ms (enroll=$enrollMode)")
            voiceFeatures(samples, SAMPLE_RATE, phrase, startedAt)
        }
}

// ── Voice features ──────────────────────────────────────────────────────────────────────────────

private const val FRAME_MS = 25
private const val HOP_MS = 10
private const val FFT_SIZE = 512
private const val MEL_FILTERS = 26
private const val MFCC_COUNT = 13
private const val LPC_ORDER = 12

/**
 * MFCCs (13, averaged over voiced frames), pitch (autocorrelation, median of voiced frames),
 * formants (peaks of the LPC envelope, averaged), onset and duration of the voiced part.
 */
internal fun voiceFeatures(pcm: ShortArray, sampleRate: Int, phrase: String, capturedAt: Long): VoiceCaptureResult {
    // Scales 16-bit samples into the range −1 to just under 1.
    val x = DoubleArray(pcm.size) { pcm[it] / 32768.0 }
    // At 16 kHz a frame is 400 samples (25 ms) and a hop is 160 samples (10 ms).
    val frame = sampleRate * FRAME_MS / 1000
    val hop = sampleRate * HOP_MS / 1000
    // One second of 16,000 samples gives (16,000 − 400) / 160 + 1 = 98 frames. Input shorter than
    // one frame gives none, and the all-zero result below is returned.
    val starts = if (x.size < frame) IntArray(0) else IntArray((x.size - frame) / hop + 1) { it * hop }
    val rms = DoubleArray(starts.size) { f ->
        var e = 0.0
        for (i in starts[f] until starts[f] + frame) e += x[i] * x[i]
        sqrt(e / frame)
    }
    // A frame is voiced when it is loud in itself and against the loudest frame of the take.
    val threshold = maxOf((rms.maxOrNull() ?: 0.0) * 0.1, 500.0 / 32768.0)
    // For example, a loudest frame of 0.3 gives a threshold of 0.03. A take peaking at 0.1 uses
    // the floor of about 0.0153 instead.
    val voiced = starts.indices.filter { rms[it] >= threshold }
    if (voiced.isEmpty()) {
        // Nothing voiced yields zero features with zero onset and duration.
        return VoiceCaptureResult(List(MFCC_COUNT) { 0f }, 0f, FormantValues(0f, 0f, 0f), phrase, 0L, 0L, capturedAt)
    }
    // Onset is the start of the first voiced frame, and the end is the end of the last one, so
    // quiet gaps between them count toward duration.
    val onsetMs = starts[voiced.first()] * 1000L / sampleRate
    val endMs = (starts[voiced.last()] + frame) * 1000L / sampleRate

    val filters = melFilterBank(sampleRate)
    // Hamming window over frame − 1, so both ends reach 0.08.
    val window = DoubleArray(frame) { 0.54 - 0.46 * cos(2 * PI * it / (frame - 1)) }
    val mfccSum = DoubleArray(MFCC_COUNT)
    val formantSum = DoubleArray(3)
    var formantFrames = 0
    val pitches = ArrayList<Double>()
    for (f in voiced) {
        val s = starts[f]
        // Pre-emphasised, windowed frame.
        val w = DoubleArray(frame) { i -> (x[s + i] - if (s + i > 0) 0.97 * x[s + i - 1] else 0.0) * window[i] }
        val mfcc = mfccOf(w, filters)
        for (k in 0 until MFCC_COUNT) mfccSum[k] += mfcc[k]
        val formants = formantsOf(w, sampleRate)
        if (formants != null) {
            for (k in 0 until 3) formantSum[k] += formants[k]
            formantFrames++
        }
        // Pitch uses a 50 ms window of the raw signal, not the pre-emphasised frame. pitchOf trims
        // the window at the end of the signal.
        pitchOf(x, s, 2 * frame, sampleRate)?.let(pitches::add)
    }
    // The median is pitches[size / 2], the upper middle for an even count. For example, with 4
    // values it takes index 2.
    pitches.sort()
    return VoiceCaptureResult(
        mfcc = mfccSum.map { (it / voiced.size).toFloat() },
        pitch = if (pitches.isEmpty()) 0f else pitches[pitches.size / 2].toFloat(),
        formants = if (formantFrames == 0) {
            FormantValues(0f, 0f, 0f)
        } else {
            FormantValues(
                (formantSum[0] / formantFrames).toFloat(),
                (formantSum[1] / formantFrames).toFloat(),
                (formantSum[2] / formantFrames).toFloat(),
            )
        },
        phrase = phrase,
        onsetMs = onsetMs,
        durationMs = endMs - onsetMs,
        captureTimestamp = capturedAt,
    )
}

private fun hzToMel(hz: Double) = 2595.0 * log10(1.0 + hz / 700.0)

private fun melToHz(mel: Double) = 700.0 * (10.0.pow(mel / 2595.0) - 1.0)

/** Triangular filters evenly spaced on the mel scale from 20 Hz to half the sample rate. */
private fun melFilterBank(sampleRate: Int): Array<DoubleArray> {
    val lo = hzToMel(20.0)
    val hi = hzToMel(sampleRate / 2.0)
    // 28 edges bound 26 triangles. Mel points are truncated to FFT bin indices, and at 16 kHz the
    // last edge lands at or just below bin 256 (8000 Hz).
    val bins = IntArray(MEL_FILTERS + 2) {
        (melToHz(lo + (hi - lo) * it / (MEL_FILTERS + 1)) * FFT_SIZE / sampleRate).toInt()
    }
    return Array(MEL_FILTERS) { m ->
        DoubleArray(FFT_SIZE / 2 + 1) { k ->
            val (a, b, c) = Triple(bins[m], bins[m + 1], bins[m + 2])
            when {
                // The b > a and c > b guards avoid dividing by zero when truncation puts
                // neighbouring edges in one bin, which leaves that side of the triangle empty.
                k in a until b && b > a -> (k - a).toDouble() / (b - a)
                k in b..c && c > b -> (c - k).toDouble() / (c - b)
                else -> 0.0
            }
        }
    }
}

private fun mfccOf(frame: DoubleArray, filters: Array<DoubleArray>): DoubleArray {
    val re = DoubleArray(FFT_SIZE)
    val im = DoubleArray(FFT_SIZE)
    // A frame longer than FFT_SIZE is cut and a shorter one is zero-padded; the 400-sample frames
    // fill 400 of 512.
    frame.copyInto(re, 0, 0, minOf(frame.size, FFT_SIZE))
    fft(re, im)
    // Only the 257 non-negative frequency bins are kept.
    val power = DoubleArray(FFT_SIZE / 2 + 1) { (re[it] * re[it] + im[it] * im[it]) / FFT_SIZE }
    val logMel = DoubleArray(MEL_FILTERS) { m ->
        var e = 0.0
        for (k in power.indices) e += filters[m][k] * power[k]
        // The 1e-10 keeps the log finite for a filter with no energy.
        ln(e + 1e-10)
    }
    return DoubleArray(MFCC_COUNT) { n ->
        var c = 0.0
        // Unscaled DCT-II of the log mel energies; coefficient 0 is the plain sum of the log
        // energies.
        for (m in 0 until MEL_FILTERS) c += logMel[m] * cos(PI * n * (m + 0.5) / MEL_FILTERS)
        c
    }
}

/** In-place radix-2 FFT; the size must be a power of two. */
private fun fft(re: DoubleArray, im: DoubleArray) {
    val n = re.size
    var j = 0
    // Bit-reversal reordering. The i < j test swaps each pair only once.
    for (i in 1 until n) {
        var bit = n shr 1
        while (j and bit != 0) {
            j = j xor bit
            bit = bit shr 1
        }
        j = j xor bit
        if (i < j) {
            re[i] = re[j].also { re[j] = re[i] }
            im[i] = im[j].also { im[j] = im[i] }
        }
    }
    // Butterfly stages of length 2, 4, …, n, each combining two halves of len / 2.
    var len = 2
    while (len <= n) {
        val angle = -2 * PI / len
        for (start in 0 until n step len) {
            for (k in 0 until len / 2) {
                val wr = cos(angle * k)
                val wi = sin(angle * k)
                val a = start + k
                val b = a + len / 2
                val tr = re[b] * wr - im[b] * wi
                val ti = re[b] * wi + im[b] * wr
                re[b] = re[a] - tr
                im[b] = im[a] - ti
                re[a] += tr
                im[a] += ti
            }
        }
        len = len shl 1
    }
}

/**
 * Pitch of the window at [start] from its normalised autocorrelation over 60–400 Hz: the first
 * lag that comes within 90 % of the best one (so a multiple of the period is not taken), refined
 * by a parabola through its neighbours. Null for an unvoiced or aperiodic window.
 */
private fun pitchOf(x: DoubleArray, start: Int, length: Int, sampleRate: Int): Double? {
    val n = minOf(length, x.size - start)
    // At 16 kHz the lag range is 40 to 266 samples (400 to 60 Hz), and the cap of n / 2 = 400 for
    // an 800-sample window does not bind.
    val minLag = sampleRate / 400
    val maxLag = minOf(sampleRate / 60, n / 2)
    // Fewer than three candidate lags leave no room for the peak test.
    if (maxLag <= minLag + 1) return null
    val r = DoubleArray(maxLag + 2)
    // One extra lag is computed on each side so every candidate has both neighbours for the peak
    // test and the parabola.
    for (lag in minLag - 1..maxLag + 1) {
        var xy = 0.0
        var xx = 0.0
        var yy = 0.0
        // Sums run only over the overlap, and each side is normalised by its own energy.
        for (i in start until start + n - lag) {
            xy += x[i] * x[i + lag]
            xx += x[i] * x[i]
            yy += x[i + lag] * x[i + lag]
        }
        r[lag] = if (xx > 0 && yy > 0) xy / sqrt(xx * yy) else 0.0
    }
    val best = (minLag..maxLag).maxByOrNull { r[it] } ?: return null
    // A best correlation below 0.5 is treated as unvoiced.
    if (r[best] < 0.5) return null
    // The chosen lag must also be a local peak. For example, with r[100] = 0.85 and r[200] = 0.9,
    // lag 100 passes since 0.85 ≥ 0.81, giving about 160 Hz at 16 kHz instead of 80.
    val lag = (minLag..maxLag).firstOrNull { r[it] >= 0.9 * r[best] && r[it] >= r[it - 1] && r[it] >= r[it + 1] } ?: best
    val denom = r[lag - 1] - 2 * r[lag] + r[lag + 1]
    val shift = if (denom != 0.0) 0.5 * (r[lag - 1] - r[lag + 1]) / denom else 0.0
    // The parabola shift is clamped to half a lag, so the result stays between the neighbouring
    // lags.
    return sampleRate / (lag + shift.coerceIn(-0.5, 0.5))
}

/** F1–F3 as the first three peaks above 90 Hz of the frame's LPC envelope; null if fewer. */
private fun formantsOf(frame: DoubleArray, sampleRate: Int): DoubleArray? {
    val r = DoubleArray(LPC_ORDER + 1) { lag ->
        var s = 0.0
        for (i in 0 until frame.size - lag) s += frame[i] * frame[i + lag]
        s
    }
    // A silent frame has zero energy and yields no formants.
    if (r[0] <= 0.0) return null
    // Levinson–Durbin recursion for the predictor a[1..p] (a[0] = 1).
    val a = DoubleArray(LPC_ORDER + 1).also { it[0] = 1.0 }
    var err = r[0]
    for (i in 1..LPC_ORDER) {
        var acc = r[i]
        for (j in 1 until i) acc += a[j] * r[i - j]
        // The reflection coefficient for order i.
        val k = -acc / err
        val prev = a.copyOf()
        // Reads from the copy, so every coefficient updates from the previous order's values.
        for (j in 1 until i) a[j] = prev[j] + k * prev[i - j]
        a[i] = k
        err *= (1 - k * k)
        // A non-positive error means a reflection coefficient reached magnitude 1, so the
        // recursion stops with null.
        if (err <= 0.0) return null
    }
    val step = 10.0
    // Grid of 10 Hz steps below min(5000 Hz, Nyquist), which is 10 to 4,990 Hz, or 499 points, at
    // 16 kHz.
    val freqs = generateSequence(step) { it + step }.takeWhile { it < minOf(5_000.0, sampleRate / 2.0) }.toList()
    val envelope = freqs.map { f ->
        var re = 0.0
        var im = 0.0
        for (k in 0..LPC_ORDER) {
            re += a[k] * cos(2 * PI * f * k / sampleRate)
            im -= a[k] * sin(2 * PI * f * k / sampleRate)
        }
        // The envelope is 1 / |A| at each frequency.
        1.0 / hypot(re, im)
    }
    val peaks = (1 until envelope.size - 1)
        .filter { envelope[it] > envelope[it - 1] && envelope[it] >= envelope[it + 1] && freqs[it] > 90.0 }
        .map { freqs[it] }
    return if (peaks.size >= 3) doubleArrayOf(peaks[0], peaks[1], peaks[2]) else null
}
