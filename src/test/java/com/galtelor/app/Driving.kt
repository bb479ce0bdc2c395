package com.galtelor.app

import android.app.Dialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.mediarouter.media.MediaRouter
import com.galtelor.app.GaltelorUniversalCastManager.CastTarget
import com.galtelor.app.GaltelorUniversalCastManager.TargetType
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

fun Dialog.texts(): List<String> =
    window!!.decorView.descendants().filterIsInstance<TextView>().map { it.text.toString() }

/** Clicks the clickable view that holds the text [text]. */
fun Dialog.click(text: String) {
    val label = window!!.decorView.descendants().first { it is TextView && it.text.toString() == text }
    generateSequence(label) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
}

/** A finger lifted off the cast button, which MainActivity's touch listener answers. */
fun MainActivity.tapCastButton(): Dialog {
    val before = ShadowDialog.getLatestDialog()
    findViewById<View>(R.id.mediaRouteButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    waitFor("a dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
    return ShadowDialog.getLatestDialog()
}

fun MainActivity.logIn(user: String, pass: String) {
    findViewById<EditText>(R.id.usernameInput).setText(user)
    findViewById<EditText>(R.id.passwordInput).setText(pass)
    findViewById<Button>(R.id.loginButton).performClick()
}

fun MainActivity.loggedIn(user: String, pass: String) = apply {
    logIn(user, pass)
    waitFor("the main screen") { findViewById<View>(R.id.mainAppLayout).visibility == View.VISIBLE }
}

fun MainActivity.waitUntilPlaying() = waitFor("playback") { playerView.player?.isPlaying == true }

/** Each test has a new Application: MediaRouter's global router, held in a static, must not outlive it. */
fun forgetMediaRouter() = MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)

/** The cast manager is a singleton: no discovery, device, session or pending send outlives a test. */
fun forgetCasting() = with(GaltelorUniversalCastManager) {
    stopDiscovery()
    awaitCastWork()
    discoveredDevices.clear()
    activeCastTarget = null
}

/**
 * Cancels the cast manager's coroutines and waits until the last of them has ended: a blocking
 * scan, resolution or send ends only when its socket call returns.
 */
fun awaitCastWork() {
    val scope = GaltelorUniversalCastManager::class.java.getDeclaredField("scope").apply { isAccessible = true }
        .get(GaltelorUniversalCastManager) as CoroutineScope
    scope.coroutineContext.job.children.forEach { it.cancel() }
    waitFor("the cast manager's work to end") { scope.coroutineContext.job.children.none() }
}

/** Waits until discovery has found a device of [type], and returns it. */
fun discovered(type: TargetType): CastTarget {
    waitFor("a $type device") { GaltelorUniversalCastManager.discoveredDevices.any { it.type == type } }
    return GaltelorUniversalCastManager.discoveredDevices.first { it.type == type }
}

/**
 * Starts the TV receiver and waits until both its listeners run: its UDP port answers discovery
 * and its TCP port accepts a connection. Destroyed before that, it would leave a socket bound.
 */
fun startTvService(): GaltelorTvCastService = Robolectric.buildService(GaltelorTvCastService::class.java).create().get().also {
    val port = GaltelorTvCastService.CAST_PORT
    waitFor("the TV receiver's ports") {
        runCatching {
            Socket("127.0.0.1", port).use { tcp ->
                tcp.soTimeout = 1_000
                tcp.shutdownOutput()
                check(tcp.getInputStream().read() == -1)
            }
            DatagramSocket().use { udp ->
                udp.soTimeout = 1_000
                val question = "DISCOVER_GALTELOR_TV".toByteArray()
                udp.send(DatagramPacket(question, question.size, InetAddress.getLoopbackAddress(), port))
                udp.receive(DatagramPacket(ByteArray(256), 256))
            }
        }.isSuccess
    }
}
