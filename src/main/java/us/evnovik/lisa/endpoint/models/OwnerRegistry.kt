package us.evnovik.lisa.endpoint.models

/**
 * The pinned owner ids.
 * `odinn` is the master owner (can destroy); `ravyn` is a normal owner.
 */
object OwnerRegistry {
    const val ODINN_ID = "odinn"
    const val RAVYN_ID = "ravyn"

    /** Legacy id, normalized to [ODINN_ID]. */
    const val LEGACY_CURATOR_ID = "the-curator"

    /** The default owner records. */
    fun seed(): List<OwnerRecord> = listOf(
        OwnerRecord(
            ownerId = ODINN_ID,
            displayName = "Odinn",
            capabilities = setOf(
                OwnerCapability.UNLOCK,
                OwnerCapability.SESSION,
                OwnerCapability.OPS,
                OwnerCapability.DESTROY
            )
        ),
        OwnerRecord(
            ownerId = RAVYN_ID,
            displayName = "Ravyn",
            capabilities = setOf(
                OwnerCapability.UNLOCK,
                OwnerCapability.SESSION,
                OwnerCapability.OPS
            )
        )
    )

    /** Trims and lowercases an owner id; blank or legacy ids map to [ODINN_ID]. */
    fun normalizeOwnerId(raw: String?): String {
        val value = raw?.trim()?.lowercase().orEmpty()
        // A null, blank or legacy id resolves to the odinn owner, which is the one seeded with
        // DESTROY.
        if (value.isEmpty() || value == LEGACY_CURATOR_ID) return ODINN_ID
        return value
    }

    fun find(owners: List<OwnerRecord>, ownerId: String?): OwnerRecord? {
        val normalized = normalizeOwnerId(ownerId)
        // Only the lookup id is normalized, so stored ownerIds must already be trimmed and
        // lowercase to match. On duplicate ids, the first match wins.
        return owners.firstOrNull { it.ownerId == normalized }
    }

    /** Whether [owner] holds [capability]. A null owner holds nothing. */
    fun hasCapability(owner: OwnerRecord?, capability: OwnerCapability): Boolean =
        owner?.capabilities?.contains(capability) == true

    /** Whether [owner] holds the DESTROY capability. */
    fun canDestroy(owner: OwnerRecord?): Boolean =
        hasCapability(owner, OwnerCapability.DESTROY)

    /**
     * Whether [actionKey] contains a destructive marker (case-insensitive).
     */
    fun isDestructiveAction(actionKey: String): Boolean {
        val k = actionKey.lowercase()
        val markers = listOf(
            "quarantine", "wipe", "nuke", "destroy", "fleet-restart",
            "fleet restart", "harden", "kill-switch", "killswitch"
        )
        // This is a substring match, so "Fleet-Restart-All" counts, and so does any key that
        // merely contains a marker, such as "unharden".
        return markers.any { k.contains(it) }
    }
}
