/*
 * Enumerates five phases; ordinal follows declaration order, with CHALLENGE first and ERROR last.
 */
package us.evnovik.lisa.endpoint.app.biosig

enum class EnrollPhase {
    CHALLENGE,
    CAPTURE,
    SUBMITTING,
    SUCCESS,
    ERROR
}
