package us.evnovik.lisa.endpoint.app.biosig

/**
 * The gate's screens in the order a cold start walks them: friend login (friend-chat builds only),
 * fingerprint, drive check, then enrollment or sign-in, then the dashboard.
 */
enum class BiosigGateState {
    FRIEND_LOGIN,
    FINGERPRINT,
    DRIVE_CHECK,
    ENROLL,
    AUTH,
    /**
     * Friends also reach this state through onFriendSkipFingerprint, so sessionId can still be
     * null here.
     */
    AUTHENTICATED
}
