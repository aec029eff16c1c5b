/*
 * Supplies the built-in voice profiles that LisaVoiceProfileStore.loadProfiles places ahead of any
 * custom profile, so their order decides which profile is used as the fallback.
 */
package us.evnovik.lisa.endpoint.storage

/**
 * Each call builds a fresh list. "velvet" comes first, so loadProfileById returns it for any
 * unknown id. "clarity", "command" and "velvet" are also the store's default routing ids.
 */
fun defaultLisaVoiceProfiles(): List<LisaVoiceProfile> = listOf(
    LisaVoiceProfile(
        profileId = "velvet",
        name = "Velvet",
        description = "Warm, smooth, intimate cadence for premium spoken responses.",
        pitch = 0.92f,
        speechRate = 0.86f,
        localeTag = "en-US",
        preferredVoiceKeywords = listOf("female", "woman", "fem", "natural", "journey")
    ),
    LisaVoiceProfile(
        profileId = "midnight",
        name = "Midnight",
        description = "Lower and slower for a darker, calmer operator tone.",
        pitch = 0.88f,
        speechRate = 0.82f,
        localeTag = "en-US",
        preferredVoiceKeywords = listOf("female", "woman", "low", "natural")
    ),
    LisaVoiceProfile(
        profileId = "command",
        name = "Command",
        description = "Confident, crisp, and authoritative for execution updates.",
        pitch = 0.98f,
        speechRate = 0.93f,
        localeTag = "en-US",
        preferredVoiceKeywords = listOf("clear", "natural", "assistant")
    ),
    LisaVoiceProfile(
        profileId = "clarity",
        name = "Clarity",
        description = "Balanced and articulate for long operational readbacks.",
        pitch = 1.02f,
        speechRate = 0.98f,
        localeTag = "en-US",
        preferredVoiceKeywords = listOf("natural", "assistant", "default")
    )
)
