package us.evnovik.lisa.endpoint.app.brain

import android.content.Context

/**
 * Friend-token bootstrap helper. Both entry points are no-ops that report
 * nothing was done, so remaining callers get a "not applied" answer.
 */
object FriendTokenBootstrap {

    /** Always returns false: no token is saved here. */
    fun ensureTokenSaved(context: Context): Boolean {
        // The context is never read, so callers get false without any side effect.
        return false
    }

    /** Always returns a "not applied" [Result] with no user data or error. */
    suspend fun bootstrap(context: Context): Result {
        return Result(applied = false, username = null, displayName = null, meError = null)
    }

    /**
     * Every field except applied is nullable; both entry points always return applied = false with
     * all three left null.
     */
    data class Result(
        val applied: Boolean,
        val username: String?,
        val displayName: String?,
        val meError: String?,
    )
}
