package com.galtelor.app

import android.app.Dialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.mediarouter.media.MediaRouter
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

/** The cast manager is a singleton: no discovery, device or session outlives a test. */
fun forgetCasting() = with(GaltelorUniversalCastManager) {
    stopDiscovery()
    discoveredDevices.clear()
    activeCastTarget = null
}
