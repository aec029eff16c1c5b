package us.evnovik.lisa.endpoint.brain

import android.content.Context
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.BrainException
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.brainControlAction
import us.evnovik.lisa.endpoint.app.brain.brainHealth
import us.evnovik.lisa.endpoint.app.brain.liveSetHours
import us.evnovik.lisa.endpoint.app.brain.liveTos
import us.evnovik.lisa.endpoint.app.brain.login
import us.evnovik.lisa.endpoint.app.brain.me
import us.evnovik.lisa.endpoint.app.brain.search
import us.evnovik.lisa.endpoint.stubs.BrainStandIn

@RunWith(RobolectricTestRunner::class)
class BrainClientRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val brain = BrainStandIn(Files.createTempDirectory("brain-ws").toFile()).start()
    private val owner = BrainStandIn.OWNER
    private val friend = BrainStandIn.USER

    @After
    fun stopBrain() = brain.stop()

    /**
     * A call that succeeds, or throws something other than BrainException, makes the cast fail,
     * and so the test fails.
     */
    private fun failure(call: suspend () -> Unit): BrainException =
        runCatching { runBlocking { call() } }.exceptionOrNull() as BrainException

    @Test
    fun loginAndErrorAnswersBecomeResultsOrBrainExceptions() = runBlocking {
        val ok = login(owner.username, owner.password, brain.baseUrl)
        assertEquals(owner.token to owner.username, ok.token to ok.username)
        assertTrue(ok.isCurator)
        // A friend's token reads back as not a curator.
        assertEquals(false, me(brain.baseUrl, friend.token).isCurator)

        // Any 401, wrong password included, gets the fixed token message whatever the server said.
        val badLogin = failure { login(owner.username, "wrong", brain.baseUrl) }
        assertEquals(401, badLogin.code)
        assertTrue(badLogin.message!!.startsWith("Invalid token"))
        // A stale token gets the same 401 as a wrong password.
        assertEquals(401, failure { me(brain.baseUrl, "stale-token") }.code)
        // Other non-2xx answers carry the server's detail.
        val refused = failure { search("lisa", "web", 10, brain.baseUrl, friend.token) }
        assertEquals(403 to "Curator only", refused.code to refused.message)
        // The server's detail becomes the whole message, unchanged.
        assertEquals("Action not allowed: wipe", failure { brainControlAction("wipe", brain.baseUrl, owner.token) }.message)
        brain.down = true
        // While down is set, health answers 503, and that number becomes the exception code.
        assertEquals(503, failure { brainHealth(brain.baseUrl) }.code)
        brain.down = false
        assertEquals("ok", brainHealth(brain.baseUrl).status)
        // An unreachable brain has no status code.
        brain.stop()
        val gone = failure { brainHealth(brain.baseUrl) }
        // Code 0 marks a call that got no HTTP answer at all.
        assertEquals(0, gone.code)
        assertTrue(gone.message!!.startsWith("Can't reach Brain"))
        // A call with a body connects when it writes the body, and fails the same way.
        assertTrue(failure { login(owner.username, owner.password, brain.baseUrl) }.message!!.startsWith("Can't reach Brain"))
    }

    @Test
    fun liveTermsAndHoursReachTheirEndpoints() = runBlocking {
        assertEquals(brain.tosVersion, liveTos(brain.baseUrl, owner.token).version)
        // Only the time zone echoed back is checked, which shows the request reached the hours
        // endpoint.
        assertEquals("Europe/Oslo", liveSetHours(60, 120, "Europe/Oslo", true, brain.baseUrl, owner.token).tz)
    }

    @Test
    fun fleetCardsFollowTheirOrderRules() {
        // One JSON object backs both media_202's ollama and the top-level ollama, so both report
        // active.
        val unit = JSONObject().put("active", true)
        val local = JSONObject().put("brain_server", JSONObject().put("active", false))
        val fleet = JSONObject()
            .put("brain", JSONObject().put("status", "ok").put("provider", "ollama"))
            .put("user", "odinn")
            .put("local", local)
            .put("media_202", JSONObject().put("ollama", unit))
            .put("ollama", unit)
            .put("actions_allowlist", org.json.JSONArray().put("fleet-ping").put(""))
        val cards = BrainClient.buildFleetCards(fleet)
        // The local brain_server stands in for a missing top-level one; the media card hides the
        // standalone ollama unit; blank allowlist entries are dropped.
        assertEquals(listOf("Brain", "brain-server", "Media .202 (media-202.example)", "Actions"), cards.map { it.title })
        // The user row is the third line of the Brain card, so the line order matters.
        assertEquals("User" to "odinn", cards[0].lines[2])
        // The brain-server card's ok follows local brain_server's active false; the media card is
        // ok.
        assertEquals(false to true, cards[1].ok to cards[2].ok)
        assertEquals(listOf("fleet-ping" to "allowlisted"), cards[3].lines)
        // A reply with no known section still shows its keys.
        val raw = BrainClient.buildFleetCards(JSONObject().put("uptime", 5)).single()
        // single() fails if any other card is built for this reply.
        assertEquals("Fleet" to listOf("Raw keys" to "uptime"), raw.title to raw.lines)
    }

    @Test
    fun tokenStoreKeepsTrimmedTokenBrainUrlAndConversation() {
        val store = OwnerTokenStore(context)
        // Padded values are saved trimmed, and a second store reads them, so they persist in
        // storage, not in memory.
        store.saveToken("  ${owner.token} ")
        store.saveBaseUrl(" ${brain.baseUrl} ")
        val again = OwnerTokenStore(context)
        assertEquals(owner.token to brain.baseUrl, again.token to again.baseUrl)
        // A blank token clears the saved one, and it then reads as null.
        store.saveToken("   ")
        assertNull(again.token)

        val id = again.getConversationId()
        assertEquals(id, OwnerTokenStore(context).getConversationId())
        Thread.sleep(2)
        // The reset gives a new id, and every store instance afterwards reads that same id.
        assertNotEquals(id, store.resetConversationId())
        assertEquals(store.getConversationId(), again.getConversationId())

        // The picked image is read through the content resolver and uploaded to the saved brain.
        val picked = File(context.cacheDir, "face.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        runBlocking { store.uploadProfileAvatar(android.net.Uri.fromFile(picked), owner.token, context) }
        // The bytes arrive unchanged, filed under the owner's username.
        assertEquals(listOf(1, 2, 3), brain.avatars.getValue(owner.username).single().second.map { it.toInt() })
    }
}
