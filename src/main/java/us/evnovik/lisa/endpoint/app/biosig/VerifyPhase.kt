package us.evnovik.lisa.endpoint.app.biosig

private enum class VerifyPhase { PICK_OWNER, CHALLENGE, CAPTURE, SUBMITTING, SUCCESS, ERROR }
