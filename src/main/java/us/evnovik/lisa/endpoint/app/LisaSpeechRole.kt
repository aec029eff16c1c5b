/*
 * Defines three speech roles, each with a display label, e.g. LONG_FORM shows as "Long-form".
 */
package us.evnovik.lisa.endpoint.app

enum class LisaSpeechRole(val label: String) {
    ACKNOWLEDGEMENT("Acknowledgements"),
    EXECUTION("Execution"),
    LONG_FORM("Long-form"),
}
