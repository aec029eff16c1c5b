/*
 * Stores creator playbooks as one JSON array string in private shared preferences, with four fixed
 * system playbooks as the fallback. Each change loads the whole list, edits it in memory, writes
 * the whole list back and returns it. The defaults exist only in memory until the first upsert or
 * delete saves them along with the change.
 */
package us.evnovik.lisa.endpoint.storage

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class CreatorPlaybookStore(context: Context) {
  private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  /**
   * A blank or missing value yields the defaults, but a saved empty array "[]" is not blank and
   * loads as an empty list, so deleting every playbook sticks.
   */
  fun loadPlaybooks(): List<CreatorPlaybook> {
    val raw = preferences.getString(KEY_PLAYBOOKS, null)
    if (raw.isNullOrBlank()) {
      return defaultPlaybooks()
    }

    // Any parse error, such as bad JSON or an element that is not an object, discards the items
    // read so far and returns the defaults.
    return runCatching {
      val json = JSONArray(raw)
      buildList {
        for (index in 0 until json.length()) {
          val item = json.getJSONObject(index)
          // A missing playbookId gets a new random UUID on each load, so that id only stays stable
          // once the list is saved again.
          add(
            CreatorPlaybook(
              playbookId = item.optString("playbookId", UUID.randomUUID().toString()),
              name = item.optString("name", "Playbook"),
              directive = item.optString("directive", ""),
              targetScope = item.optString("targetScope", "selected"),
              category = item.optString("category", "custom")
            )
          )
        }
      }
    }.getOrElse { defaultPlaybooks() }
  }

  fun savePlaybooks(playbooks: List<CreatorPlaybook>) {
    val payload = JSONArray()
    playbooks.forEach { playbook ->
      payload.put(
        JSONObject()
          .put("playbookId", playbook.playbookId)
          .put("name", playbook.name)
          .put("directive", playbook.directive)
          .put("targetScope", playbook.targetScope)
          .put("category", playbook.category)
      )
    }
    preferences.edit().putString(KEY_PLAYBOOKS, payload.toString()).apply()
  }

  /**
   * New ids go to the front, and known ids are replaced in place. For example, with [A, B],
   * upserting C gives [C, A, B], and then upserting a changed A gives [C, A', B].
   */
  fun upsertPlaybook(playbook: CreatorPlaybook): List<CreatorPlaybook> {
    val current = loadPlaybooks().toMutableList()
    val index = current.indexOfFirst { it.playbookId == playbook.playbookId }
    if (index >= 0) {
      current[index] = playbook
    } else {
      current.add(0, playbook)
    }
    savePlaybooks(current)
    return current
  }

  fun deletePlaybook(playbookId: String): List<CreatorPlaybook> {
    val updated = loadPlaybooks().filterNot { it.playbookId == playbookId }
    savePlaybooks(updated)
    return updated
  }

  fun resetToDefaults(): List<CreatorPlaybook> {
    val defaults = defaultPlaybooks()
    savePlaybooks(defaults)
    return defaults
  }

  private fun defaultPlaybooks(): List<CreatorPlaybook> = listOf(
    CreatorPlaybook(
      playbookId = "playbook-upgrade-selected",
      name = "Upgrade workflow",
      directive = "Upgrade the selected endpoint immediately",
      targetScope = "selected",
      category = "system"
    ),
    CreatorPlaybook(
      playbookId = "playbook-rollback-selected",
      name = "Rollback workflow",
      directive = "Rollback the selected endpoint immediately",
      targetScope = "selected",
      category = "system"
    ),
    CreatorPlaybook(
      playbookId = "playbook-sync-selected",
      name = "Sync sweep",
      directive = "Flush sync on the selected target immediately",
      targetScope = "selected",
      category = "system"
    ),
    CreatorPlaybook(
      playbookId = "playbook-fleet-restart",
      name = "Fleet restart",
      directive = "Restart all managed endpoints right now",
      targetScope = "fleet",
      category = "system"
    )
  )

  companion object {
    private const val PREFERENCES_NAME = "rnk_lisa_creator_playbooks"
    private const val KEY_PLAYBOOKS = "playbooks"
  }
}
