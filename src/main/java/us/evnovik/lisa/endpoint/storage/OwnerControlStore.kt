package us.evnovik.lisa.endpoint.storage

import android.content.Context
import android.os.Build
import us.evnovik.lisa.endpoint.models.OwnerRegistry

/** The owner's gateway credentials and the active owner and conversation session. */
data class OwnerControlConfig(
  val ownerId: String,
  val sharedSecret: String,
  val deviceLabel: String,
  val stepUpPhrase: String,
  val activeSessionId: String?,
)

/**
 * Gateway credentials and the active session, kept in private preferences and read fresh on every
 * call.
 */
class OwnerControlStore(private val context: Context) {
  private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  /**
   * A missing secret or phrase reads as an empty string. A missing device label falls back to the
   * device model.
   */
  fun loadConfig(): OwnerControlConfig = OwnerControlConfig(
    ownerId = OwnerRegistry.normalizeOwnerId(preferences.getString(KEY_OWNER_ID, null)),
    sharedSecret = preferences.getString(KEY_SHARED_SECRET, "") ?: "",
    deviceLabel = preferences.getString(KEY_DEVICE_LABEL, null) ?: Build.MODEL,
    stepUpPhrase = preferences.getString(KEY_STEP_UP_PHRASE, "") ?: "",
    activeSessionId = preferences.getString(KEY_ACTIVE_SESSION_ID, null)
  )

  fun saveActiveSessionId(sessionId: String) {
    preferences.edit().putString(KEY_ACTIVE_SESSION_ID, sessionId).apply()
  }

  fun setActiveOwner(ownerId: String) {
    // Normalised on write as in loadConfig, so both registries are searched with the same form of
    // the id.
    preferences.edit().putString(KEY_OWNER_ID, OwnerRegistry.normalizeOwnerId(ownerId)).apply()
  }

  /** The active owner as enrolled on this device, else its seed entry. */
  private fun activeOwner() = loadConfig().ownerId.let {
    // An entry enrolled on this device takes precedence over the seed entry with the same id.
    OwnerRegistryStore(context).find(it) ?: OwnerRegistry.find(OwnerRegistry.seed(), it)
  }

  fun canDestroyActive(): Boolean = OwnerRegistry.canDestroy(activeOwner())

  /**
   * Falls back to the raw owner id when neither registry knows the owner.
   */
  fun refuseDestroyMessage(): String =
    "Refused: ${activeOwner()?.displayName ?: loadConfig().ownerId} may not run destructive actions."

  companion object {
    private const val PREFERENCES_NAME = "rnk_lisa_owner_control"
    private const val KEY_OWNER_ID = "owner_id"
    private const val KEY_SHARED_SECRET = "shared_secret"
    private const val KEY_DEVICE_LABEL = "device_label"
    private const val KEY_STEP_UP_PHRASE = "step_up_phrase"
    private const val KEY_ACTIVE_SESSION_ID = "active_session_id"
  }
}
