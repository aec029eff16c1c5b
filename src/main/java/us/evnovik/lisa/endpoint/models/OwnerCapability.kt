/*
 * Declares four fixed constants with no attached values or behavior.
 */
package us.evnovik.lisa.endpoint.models

enum class OwnerCapability {
    UNLOCK,
    SESSION,
    OPS,
    DESTROY,
}
