package us.evnovik.lisa.endpoint.storage

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import us.evnovik.lisa.endpoint.models.OwnerCapability
import us.evnovik.lisa.endpoint.models.OwnerRecord
import us.evnovik.lisa.endpoint.models.OwnerRegistry

/** The owners enrolled on this device, kept as a JSON list in preferences. */
class OwnerRegistryStore(context: Context) {
  private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  /**
   * Any unreadable entry, such as an unknown capability name, makes the whole list come back
   * empty, not just that entry.
   */
  fun owners(): List<OwnerRecord> {
    // No stored list yet means no owners.
    val raw = preferences.getString(KEY_OWNERS, null) ?: return emptyList()
    return runCatching {
      val json = JSONArray(raw)
      List(json.length()) { index ->
        val item = json.getJSONObject(index)
        val capabilities = item.getJSONArray("capabilities")
        OwnerRecord(
          ownerId = item.getString("ownerId"),
          displayName = item.getString("displayName"),
          capabilities = List(capabilities.length()) { OwnerCapability.valueOf(capabilities.getString(it)) }.toSet(),
          enrolled = item.optBoolean("enrolled", false)
        )
      }
    }.getOrElse { emptyList() }
  }

  fun find(ownerId: String?): OwnerRecord? = OwnerRegistry.find(owners(), ownerId)

  fun enrolledOwners(): List<OwnerRecord> = owners().filter { it.enrolled }

  /** Stores [owner] as enrolled, replacing an entry with the same id. */
  fun markEnrolled(owner: OwnerRecord) {
    // Every stored record passes through here, so stored ids are all normalised and the comparison
    // below can match them.
    val record = owner.copy(ownerId = OwnerRegistry.normalizeOwnerId(owner.ownerId), enrolled = true)
    val payload = JSONArray()
    (owners().filterNot { it.ownerId == record.ownerId } + record).forEach {
      payload.put(
        JSONObject()
          .put("ownerId", it.ownerId)
          .put("displayName", it.displayName)
          .put("capabilities", JSONArray(it.capabilities.map { capability -> capability.name }))
          .put("enrolled", it.enrolled)
      )
    }
    // apply writes in the background, but a read right after already sees the new list in memory.
    preferences.edit().putString(KEY_OWNERS, payload.toString()).apply()
  }

  companion object {
    private const val PREFERENCES_NAME = "rnk_lisa_owner_registry"
    private const val KEY_OWNERS = "owners"
  }
}
