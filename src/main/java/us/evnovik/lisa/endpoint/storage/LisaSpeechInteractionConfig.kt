/*
 * Holds four on/off switches for automatic voice previews and speech.
 */
package us.evnovik.lisa.endpoint.storage

data class LisaSpeechInteractionConfig(
  val autoPreviewAfterVoiceCapture: Boolean,
  val autoSpeakPreviews: Boolean,
  val autoSpeakExecutions: Boolean,
  val autoSpeakHistory: Boolean
)
