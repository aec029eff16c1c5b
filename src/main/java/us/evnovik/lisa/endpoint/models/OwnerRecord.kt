package us.evnovik.lisa.endpoint.models

/** An owner known to this endpoint, with the capabilities it holds. */
data class OwnerRecord(
    val ownerId: String,
    val displayName: String,
    val capabilities: Set<OwnerCapability>,
    val enrolled: Boolean = false,
)
