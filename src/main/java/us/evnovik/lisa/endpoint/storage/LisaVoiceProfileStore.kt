/*
 * Stores LISA voice choices in a private SharedPreferences file and turns them back into profiles.
 * The profile list is the built-in defaults followed by an optional custom profile, which exists
 * only after saveCustomProfile has set its enabled flag. The routing config maps three roles to
 * profile ids, and the "selected" profile is simply the long-form role. Ids are not checked when
 * saved; reads resolve them through loadProfileById, which falls back to the first default
 * profile. Every load reads the preferences again, so nothing is cached between calls.
 */
package us.evnovik.lisa.endpoint.storage

import android.content.Context

class LisaVoiceProfileStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The defaults always come first, so the list is never empty and index 0 is always "velvet".
     */
    fun loadProfiles(): List<LisaVoiceProfile> = buildList {
        addAll(defaultLisaVoiceProfiles())
        loadCustomProfile()?.let(::add)
    }

    /**
     * getString is nullable even when given a default, so the elvis keeps each field non-null. A
     * stored id may name a profile that no longer exists, such as a disabled custom one.
     */
    fun loadRoutingConfig(): LisaVoiceRoutingConfig {
        return LisaVoiceRoutingConfig(
            acknowledgementProfileId = preferences.getString(KEY_ACK_PROFILE_ID, DEFAULT_ACK_PROFILE_ID) ?: DEFAULT_ACK_PROFILE_ID,
            executionProfileId = preferences.getString(KEY_EXECUTION_PROFILE_ID, DEFAULT_EXECUTION_PROFILE_ID) ?: DEFAULT_EXECUTION_PROFILE_ID,
            longFormProfileId = preferences.getString(KEY_LONG_FORM_PROFILE_ID, DEFAULT_LONG_FORM_PROFILE_ID) ?: DEFAULT_LONG_FORM_PROFILE_ID
        )
    }

    /**
     * With nothing stored, the three auto-preview and auto-speak flags default to true and history
     * speaking defaults to false.
     */
    fun loadSpeechInteractionConfig(): LisaSpeechInteractionConfig {
        return LisaSpeechInteractionConfig(
            autoPreviewAfterVoiceCapture = preferences.getBoolean(KEY_AUTO_PREVIEW_VOICE_CAPTURE, true),
            autoSpeakPreviews = preferences.getBoolean(KEY_AUTO_SPEAK_PREVIEWS, true),
            autoSpeakExecutions = preferences.getBoolean(KEY_AUTO_SPEAK_EXECUTIONS, true),
            autoSpeakHistory = preferences.getBoolean(KEY_AUTO_SPEAK_HISTORY, false)
        )
    }

    fun saveSpeechInteractionConfig(config: LisaSpeechInteractionConfig) {
        preferences.edit()
            .putBoolean(KEY_AUTO_PREVIEW_VOICE_CAPTURE, config.autoPreviewAfterVoiceCapture)
            .putBoolean(KEY_AUTO_SPEAK_PREVIEWS, config.autoSpeakPreviews)
            .putBoolean(KEY_AUTO_SPEAK_EXECUTIONS, config.autoSpeakExecutions)
            .putBoolean(KEY_AUTO_SPEAK_HISTORY, config.autoSpeakHistory)
            .apply()
    }

    fun saveRoutingConfig(config: LisaVoiceRoutingConfig) {
        preferences.edit()
            .putString(KEY_ACK_PROFILE_ID, config.acknowledgementProfileId)
            .putString(KEY_EXECUTION_PROFILE_ID, config.executionProfileId)
            .putString(KEY_LONG_FORM_PROFILE_ID, config.longFormProfileId)
            .apply()
    }

    /**
     * The long-form role doubles as the user's selected profile, so changing one changes the
     * other.
     */
    fun loadSelectedProfileId(): String =
        loadRoutingConfig().longFormProfileId

    fun loadSelectedProfile(): LisaVoiceProfile =
        loadProfileById(loadSelectedProfileId())

    /**
     * This reads, copies and writes back the whole config so the acknowledgement and execution ids
     * keep their stored values.
     */
    fun saveSelectedProfileId(profileId: String) {
        saveRoutingConfig(loadRoutingConfig().copy(longFormProfileId = profileId))
    }

    /**
     * This resolves the id with a fallback. For example, if the stored id is "creator-custom" but
     * the custom profile is disabled, no entry matches and it returns Velvet. The miss path reads
     * the preferences a second time.
     */
    fun loadProfileById(profileId: String): LisaVoiceProfile {
        return loadProfiles().firstOrNull { it.profileId == profileId } ?: loadProfiles().first()
    }

    fun loadCustomProfile(): LisaVoiceProfile? {
        // The flag is off until saveCustomProfile runs, and nothing in this class sets it back to
        // false.
        if (!preferences.getBoolean(KEY_CUSTOM_PROFILE_ENABLED, false)) {
            return null
        }

        // Only name, description, pitch, rate and locale are stored. The keywords are fixed here,
        // so saving cannot change them.
        return LisaVoiceProfile(
            profileId = CUSTOM_PROFILE_ID,
            name = preferences.getString(KEY_CUSTOM_PROFILE_NAME, DEFAULT_CUSTOM_PROFILE_NAME) ?: DEFAULT_CUSTOM_PROFILE_NAME,
            description = preferences.getString(KEY_CUSTOM_PROFILE_DESCRIPTION, DEFAULT_CUSTOM_PROFILE_DESCRIPTION)
                ?: DEFAULT_CUSTOM_PROFILE_DESCRIPTION,
            pitch = preferences.getFloat(KEY_CUSTOM_PROFILE_PITCH, DEFAULT_CUSTOM_PROFILE_PITCH),
            speechRate = preferences.getFloat(KEY_CUSTOM_PROFILE_RATE, DEFAULT_CUSTOM_PROFILE_RATE),
            localeTag = preferences.getString(KEY_CUSTOM_PROFILE_LOCALE, DEFAULT_CUSTOM_PROFILE_LOCALE)
                ?: DEFAULT_CUSTOM_PROFILE_LOCALE,
            preferredVoiceKeywords = listOf("female", "woman", "natural", "journey")
        )
    }

    /**
     * Overwrites the single custom slot; there is only ever one custom profile, with id
     * CUSTOM_PROFILE_ID.
     */
    fun saveCustomProfile(
        name: String = DEFAULT_CUSTOM_PROFILE_NAME,
        description: String = DEFAULT_CUSTOM_PROFILE_DESCRIPTION,
        pitch: Float,
        speechRate: Float,
        localeTag: String = DEFAULT_CUSTOM_PROFILE_LOCALE
    ): LisaVoiceProfile {
        preferences.edit()
            .putBoolean(KEY_CUSTOM_PROFILE_ENABLED, true)
            .putString(KEY_CUSTOM_PROFILE_NAME, name)
            .putString(KEY_CUSTOM_PROFILE_DESCRIPTION, description)
            .putFloat(KEY_CUSTOM_PROFILE_PITCH, pitch)
            .putFloat(KEY_CUSTOM_PROFILE_RATE, speechRate)
            .putString(KEY_CUSTOM_PROFILE_LOCALE, localeTag)
            .apply()

        // apply() updates the in-memory preferences at once, before the disk write, so the enabled
        // flag is already true here and the non-null assertion holds.
        return loadCustomProfile()!!
    }

    companion object {
        private const val PREFERENCES_NAME = "rnk_lisa_voice_profiles"
        private const val KEY_CUSTOM_PROFILE_ENABLED = "custom_profile_enabled"
        private const val KEY_CUSTOM_PROFILE_NAME = "custom_profile_name"
        private const val KEY_CUSTOM_PROFILE_DESCRIPTION = "custom_profile_description"
        private const val KEY_CUSTOM_PROFILE_PITCH = "custom_profile_pitch"
        private const val KEY_CUSTOM_PROFILE_RATE = "custom_profile_rate"
        private const val KEY_CUSTOM_PROFILE_LOCALE = "custom_profile_locale"
        private const val KEY_ACK_PROFILE_ID = "ack_profile_id"
        private const val KEY_EXECUTION_PROFILE_ID = "execution_profile_id"
        private const val KEY_LONG_FORM_PROFILE_ID = "long_form_profile_id"
        private const val KEY_AUTO_PREVIEW_VOICE_CAPTURE = "auto_preview_voice_capture"
        private const val KEY_AUTO_SPEAK_PREVIEWS = "auto_speak_previews"
        private const val KEY_AUTO_SPEAK_EXECUTIONS = "auto_speak_executions"
        private const val KEY_AUTO_SPEAK_HISTORY = "auto_speak_history"

        private const val DEFAULT_ACK_PROFILE_ID = "clarity"
        private const val DEFAULT_EXECUTION_PROFILE_ID = "command"
        private const val DEFAULT_LONG_FORM_PROFILE_ID = "velvet"
        private const val DEFAULT_CUSTOM_PROFILE_NAME = "Creator Custom"
        private const val DEFAULT_CUSTOM_PROFILE_DESCRIPTION = "Creator-tuned warm voice profile for LISA."
        private const val DEFAULT_CUSTOM_PROFILE_PITCH = 0.90f
        private const val DEFAULT_CUSTOM_PROFILE_RATE = 0.90f
        private const val DEFAULT_CUSTOM_PROFILE_LOCALE = "en-US"
        /**
         * This is public so callers can tell the custom entry apart from the defaults.
         */
        const val CUSTOM_PROFILE_ID = "creator-custom"
    }
}
