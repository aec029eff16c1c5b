/*
 * Persists the endpoint session as one shared-preferences entry per field and rebuilds it on load,
 * with fallbacks such as a "pending" trust state, "guard" mode, zero counts and a default gateway.
 * saveSnapshot turns a runtime snapshot into a session and routes it through saveSession, so both
 * paths write the same keys in one editor. loadSession can also write, because it rewrites a
 * matching stored gateway before it builds the session. clear wipes every key, including the
 * gateway, so the next load starts from the defaults.
 */
package us.evnovik.lisa.endpoint.storage

import android.content.Context
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.EndpointSession

class EndpointSessionStore(context: Context) {
  private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  fun loadSession(): EndpointSession {
    // getString returns the default when the key is absent, and the elvis fallback also covers a
    // null result.
    val storedGatewayUrl = preferences.getString(KEY_GATEWAY_URL, DEFAULT_GATEWAY_URL) ?: DEFAULT_GATEWAY_URL
    // A stored address on this host is replaced by the default gateway and persisted.
    val gatewayUrl = if (storedGatewayUrl.contains("203.0.113.180")) {
      updateGatewayUrl(DEFAULT_GATEWAY_URL)
      DEFAULT_GATEWAY_URL
    } else {
      storedGatewayUrl
    }

    // Keys that were never written come back as these defaults, so a fresh install loads as not
    // enrolled, with no device id, a risk score of 0 and progress of 0.
    return EndpointSession(
      enrolled = preferences.getBoolean(KEY_ENROLLED, false),
      deviceId = preferences.getString(KEY_DEVICE_ID, null),
      trustState = preferences.getString(KEY_TRUST_STATE, "pending") ?: "pending",
      mode = preferences.getString(KEY_MODE, "guard") ?: "guard",
      gatewayUrl = gatewayUrl,
      lastSyncAt = preferences.getString(KEY_LAST_SYNC_AT, null),
      riskScore = preferences.getInt(KEY_RISK_SCORE, 0),
      localPolicyVersion = preferences.getString(KEY_LOCAL_POLICY_VERSION, null),
      quarantineActive = preferences.getBoolean(KEY_QUARANTINE_ACTIVE, false),
      actionsBlocked = preferences.getBoolean(KEY_ACTIONS_BLOCKED, false),
      enforcementReason = preferences.getString(KEY_ENFORCEMENT_REASON, null),
      lastCommandType = preferences.getString(KEY_LAST_COMMAND_TYPE, null),
      lastCommandStatus = preferences.getString(KEY_LAST_COMMAND_STATUS, null),
      lastCommandResult = preferences.getString(KEY_LAST_COMMAND_RESULT, null),
      lastCommandAt = preferences.getString(KEY_LAST_COMMAND_AT, null),
      commandStage = preferences.getString(KEY_COMMAND_STAGE, null),
      commandProgressPercent = preferences.getInt(KEY_COMMAND_PROGRESS_PERCENT, 0),
      operationState = preferences.getString(KEY_OPERATION_STATE, null),
      upgradeState = preferences.getString(KEY_UPGRADE_STATE, null),
      pendingCommandCount = preferences.getInt(KEY_PENDING_COMMAND_COUNT, 0)
    )
  }

  /**
   * All fields go into one editor and one apply, so a reader never sees a half-written session in
   * memory, while apply writes to disk in the background. A null string value removes its key, so
   * that field loads back as null or as its load default.
   */
  fun saveSession(session: EndpointSession) {
    preferences.edit()
      .putBoolean(KEY_ENROLLED, session.enrolled)
      .putString(KEY_DEVICE_ID, session.deviceId)
      .putString(KEY_TRUST_STATE, session.trustState)
      .putString(KEY_MODE, session.mode)
      .putString(KEY_GATEWAY_URL, session.gatewayUrl)
      .putString(KEY_LAST_SYNC_AT, session.lastSyncAt)
      .putInt(KEY_RISK_SCORE, session.riskScore)
      .putString(KEY_LOCAL_POLICY_VERSION, session.localPolicyVersion)
      .putBoolean(KEY_QUARANTINE_ACTIVE, session.quarantineActive)
      .putBoolean(KEY_ACTIONS_BLOCKED, session.actionsBlocked)
      .putString(KEY_ENFORCEMENT_REASON, session.enforcementReason)
      .putString(KEY_LAST_COMMAND_TYPE, session.lastCommandType)
      .putString(KEY_LAST_COMMAND_STATUS, session.lastCommandStatus)
      .putString(KEY_LAST_COMMAND_RESULT, session.lastCommandResult)
      .putString(KEY_LAST_COMMAND_AT, session.lastCommandAt)
      .putString(KEY_COMMAND_STAGE, session.commandStage)
      .putInt(KEY_COMMAND_PROGRESS_PERCENT, session.commandProgressPercent)
      .putString(KEY_OPERATION_STATE, session.operationState)
      .putString(KEY_UPGRADE_STATE, session.upgradeState)
      .putInt(KEY_PENDING_COMMAND_COUNT, session.pendingCommandCount)
      .apply()
  }

  /**
   * Copies the snapshot field by field. A field added to both types must also be added here, in
   * saveSession, in loadSession and as a key below, or it is silently dropped.
   */
  fun saveSnapshot(snapshot: EndpointRuntimeSnapshot) {
    saveSession(
      EndpointSession(
        enrolled = snapshot.enrolled,
        deviceId = snapshot.deviceId,
        trustState = snapshot.trustState,
        mode = snapshot.mode,
        gatewayUrl = snapshot.gatewayUrl,
        lastSyncAt = snapshot.lastSyncAt,
        riskScore = snapshot.riskScore,
        localPolicyVersion = snapshot.localPolicyVersion,
        quarantineActive = snapshot.quarantineActive,
        actionsBlocked = snapshot.actionsBlocked,
        enforcementReason = snapshot.enforcementReason,
        lastCommandType = snapshot.lastCommandType,
        lastCommandStatus = snapshot.lastCommandStatus,
        lastCommandResult = snapshot.lastCommandResult,
        lastCommandAt = snapshot.lastCommandAt,
        commandStage = snapshot.commandStage,
        commandProgressPercent = snapshot.commandProgressPercent,
        operationState = snapshot.operationState,
        upgradeState = snapshot.upgradeState,
        pendingCommandCount = snapshot.pendingCommandCount
      )
    )
  }

  /**
   * Writes only the gateway key and leaves the rest of the session as it is.
   */
  fun updateGatewayUrl(gatewayUrl: String) {
    preferences.edit().putString(KEY_GATEWAY_URL, gatewayUrl).apply()
  }

  fun clear() {
    preferences.edit().clear().apply()
  }

  /**
   * Each key names one session field, and renaming one makes existing installs load that field's
   * default.
   */
  companion object {
    private const val PREFERENCES_NAME = "rnk_lisa_endpoint_session"
    private const val KEY_ENROLLED = "enrolled"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_TRUST_STATE = "trust_state"
    private const val KEY_MODE = "mode"
    private const val KEY_GATEWAY_URL = "gateway_url"
    private const val KEY_LAST_SYNC_AT = "last_sync_at"
    private const val KEY_RISK_SCORE = "risk_score"
    private const val KEY_LOCAL_POLICY_VERSION = "local_policy_version"
    private const val KEY_QUARANTINE_ACTIVE = "quarantine_active"
    private const val KEY_ACTIONS_BLOCKED = "actions_blocked"
    private const val KEY_ENFORCEMENT_REASON = "enforcement_reason"
    private const val KEY_LAST_COMMAND_TYPE = "last_command_type"
    private const val KEY_LAST_COMMAND_STATUS = "last_command_status"
    private const val KEY_LAST_COMMAND_RESULT = "last_command_result"
    private const val KEY_LAST_COMMAND_AT = "last_command_at"
    private const val KEY_COMMAND_STAGE = "command_stage"
    private const val KEY_COMMAND_PROGRESS_PERCENT = "command_progress_percent"
    private const val KEY_OPERATION_STATE = "operation_state"
    private const val KEY_UPGRADE_STATE = "upgrade_state"
    private const val KEY_PENDING_COMMAND_COUNT = "pending_command_count"
    private const val DEFAULT_GATEWAY_URL = "http://192.168.1.31:8787"
  }
}
