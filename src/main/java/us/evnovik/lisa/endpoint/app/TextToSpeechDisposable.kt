/*
 * Wraps a TextToSpeech engine as a Compose disposal result that stops any speech and then shuts
 * the engine down.
 */
package us.evnovik.lisa.endpoint.app

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

private class TextToSpeechDisposable(
    private val textToSpeech: TextToSpeech,
) : DisposableEffectResult {
    override fun dispose() {
        textToSpeech.stop()
        textToSpeech.shutdown()
    }
}
