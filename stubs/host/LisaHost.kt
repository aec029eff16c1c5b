/*
 * Start-command host, not part of the app: stands in for the device. Starts the brain, biosig daemon and
 * gateway stand-ins on fixed local ports, points the app's settings at them, boots Robolectric,
 * creates MainActivity and the service it starts, and shows the activity's composition in a window until
 * the window is closed. Run through surefire (README: start command), so it gets the tests' Android setup.
 */
package us.evnovik.lisa.endpoint.host

import android.Manifest
import android.content.Context
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import us.evnovik.lisa.endpoint.R
import us.evnovik.lisa.endpoint.app.MainActivity
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.biosig.speakIntoMicrophone
import us.evnovik.lisa.endpoint.core.service.EndpointSupervisorService
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore
import us.evnovik.lisa.endpoint.stubs.BiosigDaemonStandIn
import us.evnovik.lisa.endpoint.stubs.BrainStandIn
import us.evnovik.lisa.endpoint.stubs.GatewayStandIn

@RunWith(RobolectricTestRunner::class)
class LisaHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val workspace = File(System.getProperty("lisa.host.workspace", "target/host-workspace")).apply { mkdirs() }
        val brain = BrainStandIn(workspace).start(18123)
        val daemon = BiosigDaemonStandIn().start(17700)
        val gateway = GatewayStandIn().start(18700)
        System.setProperty("lisa.biosig.url", daemon.baseUrl)
        OwnerTokenStore(app).saveBaseUrl(brain.baseUrl)
        EndpointSessionStore(app).updateGatewayUrl(gateway.baseUrl)
        app.getSharedPreferences("rnk_lisa_owner_control", Context.MODE_PRIVATE).edit()
            .putString("shared_secret", gateway.ownerSharedSecret)
            .putString("step_up_phrase", gateway.ownerStepUpPhrase)
            .apply()
        // The device's user allows the camera and microphone, and speaks into the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        speakIntoMicrophone(pitchHz = 180.0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.buildService(
            EndpointSupervisorService::class.java, shadowOf(app).nextStartedService
        ).create()
        try {
            showInWindow(app.getString(R.string.app_name), 420, 860) { activity.get().composeContent?.invoke() }
        } finally {
            activity.pause().stop().destroy()
            service.destroy()
            gateway.stop()
            daemon.stop()
            brain.stop()
        }
    }
}
