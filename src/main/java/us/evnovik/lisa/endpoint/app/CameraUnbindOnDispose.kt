/*
 * A Compose dispose handler that marks the camera as released and then unbinds every use case from
 * the camera provider.
 */
package us.evnovik.lisa.endpoint.app

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

private class CameraUnbindOnDispose(
    private val unbound: Ref.BooleanRef,
    private val scope: DisposableEffectScope,
    private val providerFuture: ListenableFuture<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // The shared flag is set before unbinding, so it is already true if unbindAll throws;
        // get() blocks until the provider future completes.
        unbound.element = true
        // Errors while unbinding the camera are ignored.
        scope.runCatching {
            (providerFuture.get() as ProcessCameraProvider).unbindAll()
        }
    }
}
