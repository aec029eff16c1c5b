package us.evnovik.lisa.endpoint.app

import android.speech.tts.TextToSpeech
import java.util.Locale
import us.evnovik.lisa.endpoint.storage.LisaVoiceProfile
import us.evnovik.lisa.endpoint.storage.LisaVoiceRoutingConfig

/**
 * The profile routed to the role; an id missing from the list falls back to the first profile, as
 * LisaVoiceProfileStore.loadProfileById does.
 */
internal fun resolveVoiceProfile(
    routing: LisaVoiceRoutingConfig,
    profiles: List<LisaVoiceProfile>,
    role: LisaSpeechRole,
): LisaVoiceProfile {
    val profileId = when (role) {
        LisaSpeechRole.ACKNOWLEDGEMENT -> routing.acknowledgementProfileId
        LisaSpeechRole.EXECUTION -> routing.executionProfileId
        LisaSpeechRole.LONG_FORM -> routing.longFormProfileId
    }
    // profiles.first() throws on an empty list, so callers must pass at least one profile.
    return profiles.firstOrNull { it.profileId == profileId } ?: profiles.first()
}

/**
 * Sets the profile's locale, pitch and rate on the engine, and picks an installed voice of that
 * locale whose name carries one of the profile's keywords, when there is one.
 */
internal fun applyLisaVoiceProfile(textToSpeech: TextToSpeech, profile: LisaVoiceProfile) {
    val locale = Locale.forLanguageTag(profile.localeTag)
    textToSpeech.setLanguage(locale)
    // When voices is null the voice step is skipped, and without a match setVoice is never called.
    // The first matching voice in the engine's list wins, whichever keyword it matched.
    textToSpeech.voices
        ?.filter { it.locale == locale }
        ?.firstOrNull { voice -> profile.preferredVoiceKeywords.any { voice.name.contains(it, ignoreCase = true) } }
        ?.let { textToSpeech.setVoice(it) }
    textToSpeech.setPitch(profile.pitch)
    textToSpeech.setSpeechRate(profile.speechRate)
}

/** A line in the register of the role, spoken when its voice is previewed. */
internal fun lisaVoiceSamplePhrase(role: LisaSpeechRole): String = when (role) {
    LisaSpeechRole.ACKNOWLEDGEMENT -> "Directive received. I have it from here."
    LisaSpeechRole.EXECUTION -> "Execution complete. The endpoint reports a healthy state."
    LisaSpeechRole.LONG_FORM ->
        "Here is the full readback: policy is current, sync is healthy, and no threats are active on your endpoints."
}
