/*
 * Holds one voice's settings: pitch, speech rate, locale tag and keywords used to match a voice.
 */
package us.evnovik.lisa.endpoint.storage

data class LisaVoiceProfile(
    val profileId: String,
    val name: String,
    val description: String,
    val pitch: Float,
    val speechRate: Float,
    val localeTag: String,
    val preferredVoiceKeywords: List<String> = emptyList()
)
