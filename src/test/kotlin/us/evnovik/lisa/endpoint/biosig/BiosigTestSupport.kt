package us.evnovik.lisa.endpoint.biosig

import android.media.AudioRecord
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Puts a voice in front of Robolectric's microphone: silence, then a voiced tone of [pitchHz] (with
 * two harmonics) from [fromS] to [toS] seconds, then silence, at 16 kHz.
 */
fun speakIntoMicrophone(pitchHz: Double, fromS: Double = 0.5, toS: Double = 2.0) {
    // Each recording hears the voice from its own start.
    val takes = WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
    // WeakHashMap gives each AudioRecord its own source, starting at position zero, and does not
    // keep released recorders alive.
    ShadowAudioRecord.setSourceProvider { recorder -> takes.getOrPut(recorder) { voice(pitchHz, fromS, toS) } }
}

private fun voice(pitchHz: Double, fromS: Double, toS: Double): ShadowAudioRecord.AudioRecordSource {
    var position = 0L
    return object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInShorts) {
                // At 16,000 samples per second, sample 8,000 is t = 0.5 s, the first voiced sample
                // by default.
                val t = (position + i) / 16_000.0
                val v = if (t in fromS..toS) {
                    sin(2 * PI * pitchHz * t) + 0.5 * sin(4 * PI * pitchHz * t) + 0.3 * sin(6 * PI * pitchHz * t)
                } else {
                    0.0
                }
                // The amplitudes add up to 1.8, so 8,000 × v stays within ±14,400, inside the
                // Short range.
                audioData[offsetInShorts + i] = (8_000 * v).toInt().toShort()
            }
            // Advancing by the whole read keeps the waveform continuous across reads.
            position += sizeInShorts
            return sizeInShorts
        }
    }
}
