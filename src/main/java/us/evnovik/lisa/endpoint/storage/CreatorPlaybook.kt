/*
 * Holds one saved playbook, as read and written by CreatorPlaybookStore.
 */
package us.evnovik.lisa.endpoint.storage

data class CreatorPlaybook(
  val playbookId: String,
  val name: String,
  val directive: String,
  val targetScope: String,
  val category: String
)
