/*
 * Three avatar states, CALM, ALERT and BREACH, with no data or behaviour attached.
 */
package us.evnovik.lisa.endpoint.app.ui

enum class LisaAvatarState {
    CALM,
    ALERT,
    BREACH
}
