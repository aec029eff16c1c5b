package us.evnovik.lisa.endpoint.app.biosig

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import us.evnovik.lisa.endpoint.BuildConfig
import us.evnovik.lisa.endpoint.models.OwnerCapability
import us.evnovik.lisa.endpoint.models.OwnerRecord
import us.evnovik.lisa.endpoint.models.OwnerRegistry
import us.evnovik.lisa.endpoint.storage.OwnerRegistryStore

/**
 * The gate's state machine: fingerprint -> drive check -> enroll or auth -> authenticated, with
 * friend login in front in friend-chat builds. MainActivity shows the screen for [state]; the
 * screens report back through the calls below.
 */
object BiosigGateController {
    /**
     * The gate starts at FINGERPRINT until init runs. init moves it to FRIEND_LOGIN in friend-chat
     * builds.
     */
    private val _state = MutableStateFlow(BiosigGateState.FINGERPRINT)
    val state: StateFlow<BiosigGateState> = _state

    /** Owner whose enrollment was asked for (co-owner enrollment); cleared once enrolled. */
    var pendingEnrollOwnerId: String? = null
        private set
    var sessionId: String? = null
        private set
    var activeOwnerId: String? = null
        private set

    // Set when enrollment sent the user to the drive check, so a ready drive returns there.
    private var returnToEnroll = false

    /** A cold start: the gate begins again, at friend login in friend-chat builds. */
    fun init(ctx: Context, friendChat: Boolean = BuildConfig.FRIEND_CHAT) {
        pendingEnrollOwnerId = null
        sessionId = null
        activeOwnerId = null
        returnToEnroll = false
        _state.value = if (friendChat) BiosigGateState.FRIEND_LOGIN else BiosigGateState.FINGERPRINT
    }

    /**
     * This needs a non-empty seed, because first() throws on an empty list.
     */
    fun defaultEnrollOwnerId(): String = OwnerRegistry.seed().first().ownerId

    /** The stored owner, else the seed's, else a new co-owner record for that id. */
    fun resolveOwner(ctx: Context, ownerId: String): OwnerRecord {
        // The id is normalized first, so the store, the seed and a new record all use the same id.
        val id = OwnerRegistry.normalizeOwnerId(ownerId)
        return OwnerRegistryStore(ctx).find(id)
            ?: OwnerRegistry.find(OwnerRegistry.seed(), id)
            ?: OwnerRecord(
                ownerId = id,
                displayName = id.replaceFirstChar { it.titlecase() },
                capabilities = setOf(OwnerCapability.UNLOCK, OwnerCapability.SESSION, OwnerCapability.OPS),
            )
    }

    fun onFriendLoggedIn(ctx: Context, username: String) {
        // The username is stored unnormalized here, unlike onSessionOpened.
        activeOwnerId = username
        _state.value = BiosigGateState.FINGERPRINT
    }

    fun onFingerprintUnlocked(ctx: Context) {
        _state.value = BiosigGateState.DRIVE_CHECK
    }

    /** Friends skip the biosig steps and go straight to the dashboard, without a session. */
    fun onFriendSkipFingerprint(ctx: Context) {
        _state.value = BiosigGateState.AUTHENTICATED
    }

    fun onDriveReady(ctx: Context) {
        // Enrollment wins if enrollment sent the user to the drive check, if a co-owner enrollment
        // is pending, or if nobody is enrolled yet.
        val enroll = returnToEnroll || pendingEnrollOwnerId != null ||
            OwnerRegistryStore(ctx).enrolledOwners().isEmpty()
        // The return flag is used once, so a later drive check goes to AUTH.
        returnToEnroll = false
        _state.value = if (enroll) BiosigGateState.ENROLL else BiosigGateState.AUTH
    }

    fun onEnrolled(ctx: Context, sessionId: String, ownerId: String) {
        // The owner is marked enrolled before the pending id is cleared and the session opens.
        OwnerRegistryStore(ctx).markEnrolled(resolveOwner(ctx, ownerId))
        pendingEnrollOwnerId = null
        onSessionOpened(ctx, sessionId, ownerId)
    }

    fun redirectToDriveCheck(fromEnroll: Boolean = false) {
        returnToEnroll = fromEnroll
        _state.value = BiosigGateState.DRIVE_CHECK
    }

    fun redirectToAuth() {
        // Going to AUTH drops any pending co-owner enrollment.
        pendingEnrollOwnerId = null
        _state.value = BiosigGateState.AUTH
    }

    fun onSessionOpened(ctx: Context, sessionId: String, ownerId: String) {
        this.sessionId = sessionId
        activeOwnerId = OwnerRegistry.normalizeOwnerId(ownerId)
        _state.value = BiosigGateState.AUTHENTICATED
    }

    fun beginCoOwnerEnrollment(ctx: Context, ownerId: String) {
        pendingEnrollOwnerId = OwnerRegistry.normalizeOwnerId(ownerId)
        _state.value = BiosigGateState.ENROLL
    }

    /**
     * This returns to AUTH, not FINGERPRINT. pendingEnrollOwnerId and returnToEnroll are left as
     * they are.
     */
    fun onSessionEnded() {
        sessionId = null
        activeOwnerId = null
        ProximityChannel.onSessionEnded()
        _state.value = BiosigGateState.AUTH
    }
}
