/*
 * Start-command host, not part of the app: stands in for the device's screen. Shows a composition in a
 * desktop window (AWT), rendering it with ImageComposeScene on the calling thread, which under
 * Robolectric is the Android main thread, its coroutines dispatched there too (as on a device), and passing
 * mouse and key input in. Between frames the main looper is pumped and its clock moved on by the real time
 * that passed, so that the screens' delays fire. Returns when the window is closed.
 */
package us.evnovik.lisa.endpoint.host

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import java.awt.AWTEvent
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalComposeUiApi::class)
fun showInWindow(title: String, width: Int, height: Int, content: @Composable () -> Unit) {
    System.setProperty("java.awt.headless", "false")
    val input = ConcurrentLinkedQueue<AWTEvent>()
    val closed = AtomicBoolean(false)
    var frameImage: BufferedImage? = null
    val panel = object : JPanel() {
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            frameImage?.let { g.drawImage(it, 0, 0, null) }
        }
    }
    val mouse = object : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) { input.add(e); panel.requestFocusInWindow() }
        override fun mouseReleased(e: MouseEvent) { input.add(e) }
        override fun mouseMoved(e: MouseEvent) { input.add(e) }
        override fun mouseDragged(e: MouseEvent) { input.add(e) }
        override fun mouseWheelMoved(e: MouseWheelEvent) { input.add(e) }
    }
    SwingUtilities.invokeAndWait {
        panel.preferredSize = Dimension(width, height)
        panel.isFocusable = true
        panel.focusTraversalKeysEnabled = false
        panel.addMouseListener(mouse)
        panel.addMouseMotionListener(mouse)
        panel.addMouseWheelListener(mouse)
        panel.addKeyListener(object : KeyListener {
            override fun keyTyped(e: KeyEvent) { input.add(e) }
            override fun keyPressed(e: KeyEvent) { input.add(e) }
            override fun keyReleased(e: KeyEvent) { input.add(e) }
        })
        JFrame(title).apply {
            defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) = closed.set(true)
            })
            contentPane.add(panel)
            isResizable = false
            pack()
            isVisible = true
        }
        panel.requestFocusInWindow()
    }

    val scene = ImageComposeScene(width, height, Density(1f), coroutineContext = Dispatchers.Main, content = content)
    val start = System.nanoTime()
    var last = start
    while (!closed.get()) {
        while (true) {
            val event = input.poll() ?: break
            when (event) {
                is MouseWheelEvent -> scene.sendPointerEvent(
                    PointerEventType.Scroll, event.point(), scrollDelta = Offset(0f, event.preciseWheelRotation.toFloat())
                )
                is MouseEvent -> when (event.id) {
                    MouseEvent.MOUSE_PRESSED -> scene.sendPointerEvent(
                        PointerEventType.Press, event.point(), buttons = PointerButtons(isPrimaryPressed = true),
                        button = PointerButton.Primary
                    )
                    MouseEvent.MOUSE_RELEASED -> scene.sendPointerEvent(
                        PointerEventType.Release, event.point(), button = PointerButton.Primary
                    )
                    MouseEvent.MOUSE_DRAGGED -> scene.sendPointerEvent(
                        PointerEventType.Move, event.point(), buttons = PointerButtons(isPrimaryPressed = true)
                    )
                    else -> scene.sendPointerEvent(PointerEventType.Move, event.point())
                }
                is KeyEvent -> scene.sendKeyEvent(event.toCompose())
            }
        }
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
        last = now
        frameImage = scene.render(now - start).toComposeImageBitmap().toAwtImage()
        panel.repaint()
        Thread.sleep(16)
    }
    scene.close()
}

@OptIn(InternalComposeUiApi::class)
private fun KeyEvent.toCompose() = androidx.compose.ui.input.key.KeyEvent(
    key = Key(keyCode, keyLocation),
    type = when (id) {
        KeyEvent.KEY_PRESSED -> KeyEventType.KeyDown
        KeyEvent.KEY_RELEASED -> KeyEventType.KeyUp
        else -> KeyEventType.Unknown
    },
    codePoint = keyChar.code,
    isCtrlPressed = isControlDown,
    isMetaPressed = isMetaDown,
    isAltPressed = isAltDown,
    isShiftPressed = isShiftDown,
    nativeEvent = this,
)

private fun MouseEvent.point() = Offset(x.toFloat(), y.toFloat())
