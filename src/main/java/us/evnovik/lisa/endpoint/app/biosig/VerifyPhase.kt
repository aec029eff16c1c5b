/*
 * Names the six verification phases, from picking an owner through challenge, capture and
 * submitting to success or error.
 */
package us.evnovik.lisa.endpoint.app.biosig

internal enum class VerifyPhase { PICK_OWNER, CHALLENGE, CAPTURE, SUBMITTING, SUCCESS, ERROR }
