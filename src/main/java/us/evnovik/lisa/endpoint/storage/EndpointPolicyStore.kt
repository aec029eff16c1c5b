/*
 * Caches one policy bundle as a JSON string in private shared preferences, using a lenient Json
 * setup that skips unknown keys and leaves nulls out.
 */
package us.evnovik.lisa.endpoint.storage

import android.content.Context
import kotlinx.serialization.json.Json
import us.evnovik.lisa.endpoint.models.CachedPolicyBundle

class EndpointPolicyStore(context: Context) {
  private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
  private val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
  }

  fun loadPolicy(): CachedPolicyBundle? {
    val raw = preferences.getString(KEY_POLICY_JSON, null) ?: return null
    // Stored text that no longer decodes is treated like no cached policy and returns null.
    return runCatching { json.decodeFromString<CachedPolicyBundle>(raw) }.getOrNull()
  }

  fun savePolicy(policy: CachedPolicyBundle) {
    preferences.edit()
      .putString(KEY_POLICY_JSON, json.encodeToString(policy))
      .apply()
  }

  fun clear() {
    preferences.edit().remove(KEY_POLICY_JSON).apply()
  }

  companion object {
    private const val PREFERENCES_NAME = "rnk_lisa_endpoint_policy"
    private const val KEY_POLICY_JSON = "policy_json"
  }
}
