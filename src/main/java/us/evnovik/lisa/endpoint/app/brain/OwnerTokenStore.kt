/*
 * Stores the owner's bearer token, brain base URL, role, profile, creator flag and conversation id
 * in one SharedPreferences instance, and uploads a picked avatar image. That instance is an
 * encrypted file when the AndroidX security library can build its key and file, and a plain
 * private file otherwise. The token, base URL and conversation id readers trim stored text and
 * treat blank as absent. Every write uses apply(), so it lands on disk asynchronously but later
 * reads in the same process already see it.
 */
package us.evnovik.lisa.endpoint.app.brain

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encrypted SharedPreferences wrapper for the owner bearer token + base URL. */
class OwnerTokenStore(context: Context) {
    /**
     * Any exception during key or file creation switches to a different file name, so values saved
     * in the encrypted file are not visible from the fallback file, and the reverse.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context.applicationContext,
            PREF_ENCRYPTED,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // Fall back to plain preferences if encrypted storage can't be created.
        context.applicationContext.getSharedPreferences(PREF_FALLBACK, Context.MODE_PRIVATE)
    }

    val token: String?
        @JvmName("token") get() = getToken()

    val baseUrl: String
        @JvmName("baseUrl") get() = getBaseUrl()

    val profile: String
        @JvmName("profile") get() = getProfile()

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)?.trim()?.takeIf { it.isNotEmpty() }

    fun saveToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token.trim()).apply()
    }

    fun clearToken() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    fun getBaseUrl(): String {
        // A missing or whitespace-only value returns BrainConfig.DEFAULT_BASE_URL, so callers
        // never get an empty URL.
        return prefs.getString(KEY_BASE_URL, null)?.trim()
            ?.takeIf { it.isNotEmpty() } ?: BrainConfig.DEFAULT_BASE_URL
    }

    fun saveBaseUrl(url: String) {
        // Blank input stores the default URL rather than an empty string.
        prefs.edit().putString(KEY_BASE_URL, url.trim().ifEmpty { BrainConfig.DEFAULT_BASE_URL }).apply()
    }

    fun getForceRole(): String = prefs.getString(KEY_FORCE_ROLE, "auto") ?: "auto"

    fun saveForceRole(role: String) {
        prefs.edit().putString(KEY_FORCE_ROLE, role).apply()
    }

    fun getProfile(): String = prefs.getString(KEY_PROFILE, "wren") ?: "wren"

    fun saveProfile(profile: String) {
        prefs.edit().putString(KEY_PROFILE, profile).apply()
    }

    /** Creator override flag. Defaults to true. */
    fun getCreatorOverride(): Boolean = if (prefs.contains(KEY_CREATOR)) prefs.getBoolean(KEY_CREATOR, true) else true

    fun saveCreatorOverride(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CREATOR, enabled).apply()
    }

    /** Reads the picked image through the content resolver and uploads it as the avatar. */
    suspend fun uploadProfileAvatar(uri: Uri, token: String, context: Context): AvatarUploadResult {
        // The bytes are read on the IO dispatcher, and a null stream from the resolver becomes a
        // BrainException.
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: throw BrainException("Can't read the picked image")
        // The URI's last path segment serves as the file name, or "avatar" when it has none, and
        // the stored base URL is used.
        return uploadAvatar(bytes, uri.lastPathSegment ?: "avatar", true, baseUrl, token)
    }

    /**
     * Stable per-installation conversation id. Created once and kept across
     * restarts; reset starts a new one.
     */
    fun getConversationId(): String {
        prefs.getString(KEY_CONVERSATION_ID, null)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // The id is the epoch milliseconds in base 36; for example, 1000 ms gives "rs".
        val id = System.currentTimeMillis().toString(36)
        prefs.edit().putString(KEY_CONVERSATION_ID, id).apply()
        return id
    }

    /**
     * Unlike getConversationId, this overwrites any stored id unconditionally.
     */
    fun resetConversationId(): String {
        val id = System.currentTimeMillis().toString(36)
        prefs.edit().putString(KEY_CONVERSATION_ID, id).apply()
        return id
    }

    companion object {
        private const val PREF_ENCRYPTED = "mother_lisa_brain_secure"
        private const val PREF_FALLBACK = "mother_lisa_brain"
        private const val KEY_TOKEN = "owner_token"
        private const val KEY_BASE_URL = "brain_base_url"
        private const val KEY_FORCE_ROLE = "force_role"
        private const val KEY_PROFILE = "profile"
        private const val KEY_CREATOR = "creator_override"
        private const val KEY_CONVERSATION_ID = "conversation_id"
    }
}
