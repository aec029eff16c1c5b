package us.evnovik.lisa.endpoint.dashboard

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.io.ByteArrayInputStream
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateController
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.stubs.BrainStandIn

/** The brain stand-in on port 0 with its URL saved in OwnerTokenStore, and an activity to host the screens. */
internal class DashboardFixture(workspace: File) {
    val app: Application = RuntimeEnvironment.getApplication()
    val brain = BrainStandIn(workspace).start()
    val store = OwnerTokenStore(app).apply { saveBaseUrl(brain.baseUrl) }
    /**
     * setup() takes the activity to resumed, so setContent and activity results work on it.
     */
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    init {
        // The gate controller is an object: a cold start clears the owner a former test left.
        BiosigGateController.init(app)
    }

    /** Answers the image picker the screen opened with [bytes] under a content URI. */
    fun pickImage(bytes: ByteArray, name: String = "avatar.png") {
        val picker = shadowOf(activity).nextStartedActivityForResult
        check(picker.intent.action == Intent.ACTION_GET_CONTENT) { "no image picker opened" }
        val uri = Uri.parse("content://media/picked/$name")
        // After this, contentResolver.openInputStream(uri) yields [bytes].
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // Delivers RESULT_OK with the URI as data, to the request the screen made.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    fun stop() = brain.stop()
}

// The host runs the composition on AWT's event thread; as on Android's UI thread, a Looper there
// lets the screens' Toasts be made. AWT ends an idle event thread and starts a new one, so each
// event thread gets its Looper before it dispatches.
private val looperOnEventThread by lazy {
    // push puts this queue in place of the system event queue for all later events.
    Toolkit.getDefaultToolkit().systemEventQueue.push(object : EventQueue() {
        override fun dispatchEvent(event: AWTEvent) {
            // Looper.prepare() throws if the thread already has a Looper, hence the null check.
            if (Looper.myLooper() == null) Looper.prepare()
            super.dispatchEvent(event)
        }
    })
}

/** Shows [content] as the app does: set on the activity, which provides LocalContext, and shown by the host. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.show(fixture: DashboardFixture, content: @Composable () -> Unit) {
    // Reading the lazy value installs the queue once per process, before anything is composed.
    looperOnEventThread
    fixture.activity.setContent(content = content)
    // The host composes what the activity was given, so the screens see the activity as
    // LocalContext.
    setContent { fixture.activity.composeContent!!() }
}

/** Waits for [text] to show; on a timeout the screen's semantics tree goes to the test's output. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) = try {
    // Waits up to 10 s.
    waitUntil("\"$text\" shown", 10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    // The tree is printed, then the failure is rethrown, so the test still fails.
    println(onRoot().printToString())
    throw e
}

/**
 * isSelectable matches only the tab, not other text with the same label.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.tab(label: String): SemanticsNodeInteraction = onNode(hasText(label) and isSelectable())

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.hasTab(label: String) =
    onAllNodes(hasText(label) and isSelectable()).fetchSemanticsNodes().isNotEmpty()
