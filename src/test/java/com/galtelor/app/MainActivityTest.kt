/*
 * Tests MainActivity against a local PortalServer: login and its error toasts, saved credentials,
 * the update check, VOD and live playback, back-to-logout and picture-in-picture. Each test builds
 * the activity after MediaRouter's static router is reset, and teardown clears the cast singleton
 * before closing the portal. Tests change the portal's update, maintenance and data fields between
 * calls to steer what the activity receives, and closing the portal makes the next request fail.
 */
package com.galtelor.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galtelor.stubs.PortalServer
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var portal: PortalServer

    @Before fun startPortal() {
        forgetMediaRouter()
        portal = PortalServer()
    }
    /**
     * The cast singleton outlives each activity, so it is cleared between tests.
     */
    @After fun stopPortal() { forgetCasting(); portal.close() }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The activity keeps credentials in this file under SAVED_USER and SAVED_PASS.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("Cine6ixPrefs", Context.MODE_PRIVATE)

    @Test
    fun startShowsLoginWithSavedCredentials() {
        // commit writes synchronously, so the values are there when start reads them.
        prefs().edit().putString("SAVED_USER", "bride").putString("SAVED_PASS", "vows2026").commit()
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainAppLayout).visibility)
        assertEquals("bride", activity.findViewById<EditText>(R.id.usernameInput).text.toString())
        assertEquals("vows2026", activity.findViewById<EditText>(R.id.passwordInput).text.toString())
    }

    @Test
    fun updateCheckOffersNewerVersionsOnly() {
        start()
        idleFor(1_500)
        // The first start gets the portal's unchanged update reply, which must not bring a dialog.
        assertNull("version 19 is current", ShadowAlertDialog.getLatestAlertDialog())

        // Copying through toString builds a new reply object with a higher latest_version_code,
        // which replaces portal.update.
        portal.update = JSONObject(portal.update.toString()).put("latest_version_code", 20).put("update_message", "Version 20")
        val activity = start()
        waitFor("the update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Update Available", shadowOf(dialog).title)
        assertEquals("Version 20", shadowOf(dialog).message)
        // A non-forced update can be cancelled and shows its negative button; the positive one
        // opens the APK link with ACTION_VIEW and leaves the activity running.
        assertTrue(shadowOf(dialog).isCancelable)
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the click's posted work run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://media-portal.example/app/galtelor.apk", opened.dataString)
        assertFalse(activity.isFinishing)

        // With force_update, the dialog can't be cancelled, the negative button is hidden, and the
        // positive click finishes the activity.
        portal.update = JSONObject(portal.update.toString()).put("force_update", true)
        val forced = start()
        // Compared by identity, because the earlier dialog may still be the latest one until the
        // new one appears.
        waitFor("the forced update dialog") { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(forced.isFinishing)
    }

    @Test
    fun logInErrorsAreToldApart() {
        val activity = start()
        val button = activity.findViewById<Button>(R.id.loginButton)
        // An empty password is refused locally with a toast, and the button is never disabled.
        activity.logIn("bride", "")
        assertEquals("Please enter both credentials", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)

        activity.logIn("bride", "wrong")
        // The button stays disabled while the request is in flight; once the refusal arrives, it
        // is enabled again with its ACCESS PORTAL text.
        assertFalse(button.isEnabled)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid Credentials" }
        assertTrue(button.isEnabled)
        assertEquals("ACCESS PORTAL", button.text.toString())

        // In maintenance mode the portal's reply can't be parsed, which is reported as a read
        // error.
        portal.maintenance = true
        activity.logIn("bride", "vows2026")
        waitFor("the unreadable reply") { ShadowToast.getTextOfLatestToast() == "Server Error: Could not read data" }

        // With the portal closed, the connection fails, giving a different toast, and a failed
        // login saves no credentials.
        portal.close()
        activity.logIn("bride", "vows2026")
        waitFor("the network error") { ShadowToast.getTextOfLatestToast() == "Network Error" }
        assertTrue(button.isEnabled)
        assertNull(prefs().getString("SAVED_USER", null))

        portal = PortalServer()
        // A reply whose first account lacks videos is also reported as unreadable, and the login
        // screen stays.
        portal.data.getJSONArray("accounts").getJSONObject(0).remove("videos")
        activity.logIn("bride", "vows2026")
        waitFor("the reply without videos") { ShadowToast.getTextOfLatestToast() == "Server Error: Could not read data" }
        assertEquals(View.VISIBLE, activity.loginLayout.visibility)
        assertTrue(button.isEnabled)
    }

    @Test
    fun vodListPlaysAndFollowsTheChosenCard() {
        val activity = start()
        val passwordInput = activity.findViewById<EditText>(R.id.passwordInput)
        activity.findViewById<EditText>(R.id.usernameInput).setText("bride")
        passwordInput.setText("vows2026")
        // IME_ACTION_DONE on the password field submits the login just as the button does, and a
        // successful login saves the password.
        passwordInput.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        waitFor("the main screen") { activity.findViewById<View>(R.id.mainAppLayout).visibility == View.VISIBLE }
        assertEquals("vows2026", prefs().getString("SAVED_PASS", null))

        val cards = activity.findViewById<LinearLayout>(R.id.buttonContainer)
        // One card per video; the first video is titled and loaded before any click.
        assertEquals(2, cards.childCount)
        assertEquals("First Dance", activity.nowPlayingTitle.text.toString())
        activity.waitUntilPlaying()
        val player = activity.playerView.player!!
        assertEquals(0, player.currentMediaItemIndex)

        cards.getChildAt(1).performClick()
        waitFor("the second video") { activity.playerView.player?.currentMediaItemIndex == 1 && activity.playerView.player?.isPlaying == true }
        assertEquals("The Vows", activity.nowPlayingTitle.text.toString())
        assertEquals("The ceremony and the vows", activity.findViewById<TextView>(R.id.nowPlayingDesc).text.toString())
        fun titleColorOf(card: View) = card.findViewWithTag<TextView>("title_text").currentTextColor
        // The chosen card's title takes 0xFFC5A059, while the other card's title goes back to
        // opaque white.
        assertEquals(0xFFC5A059.toInt(), titleColorOf(cards.getChildAt(1)))
        assertEquals(0xFFFFFFFF.toInt(), titleColorOf(cards.getChildAt(0)))

        // Scrolling the list fades the player's controls; rotating to landscape fills the screen
        val scroll = activity.findViewById<androidx.core.widget.NestedScrollView>(R.id.mobileScrollView)
        val bottomBar = activity.playerView.findViewById<View>(androidx.media3.ui.R.id.exo_bottom_bar)
        // NestedScrollView clamps 4000 to its scroll range, so the wait only requires that the
        // view moved.
        scroll.scrollTo(0, 4000)
        waitFor("the faded controls") { scroll.scrollY > 0 }
        assertTrue(bottomBar.alpha < 1f)
        // The fullscreen button only requests sensor landscape. Robolectric doesn't rotate, so the
        // test delivers the landscape configuration by hand and checks that the header hides.
        activity.playerView.findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        val landscape = Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        activity.onConfigurationChanged(landscape)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.topHeaderBar).visibility)
    }

    @Test
    fun liveStreamPlaysAndRetriesWhenItEnds() {
        // For this live account, the branding panel and poster show, the header is stacked above
        // the poster, and the playlist panel is hidden.
        val activity = start().loggedIn("studio", "onair")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.liveBrandingPanel).visibility)
        val poster = activity.findViewById<View>(R.id.liveBackgroundPoster)
        assertEquals(View.VISIBLE, poster.visibility)
        val main = activity.findViewById<ViewGroup>(R.id.mainAppLayout)
        assertTrue("the header is drawn over the poster", main.indexOfChild(activity.findViewById(R.id.topHeaderBar)) > main.indexOfChild(poster))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playlistContainerPanel).visibility)
        activity.waitUntilPlaying()
        val first = activity.playerView.player!!
        // The live URL carries a t= query parameter after index.m3u8.
        assertTrue(first.currentMediaItem!!.localConfiguration!!.uri.toString().contains("live/index.m3u8?t="))

        // When the stream ends, the offline message shows and the player view becomes INVISIBLE
        // rather than GONE, so it keeps its layout space.
        waitFor("the end of the stream") { activity.offlineMessage.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, activity.playerView.visibility)
        // After 8 seconds of main-looper time, a retry must have built a new player instance that
        // plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        val retried = activity.playerView.player!!
        assertNotSame(first, retried)
        activity.waitUntilPlaying()
        assertEquals(View.VISIBLE, activity.playerView.visibility)

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        assertTrue(swipe.isEnabled)
        // SwipeRefreshLayout keeps its listener in a private field, so the test reads it by
        // reflection and calls it directly. The refresh must build another player and clear the
        // refreshing state.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertNotSame(retried, activity.playerView.player)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun backLogsOut() {
        val activity = start().loggedIn("bride", "vows2026")
        activity.waitUntilPlaying()
        // Back from the main screen logs out. It clears the username field, the cards and the
        // player, and removes the saved password.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, activity.loginLayout.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainAppLayout).visibility)
        assertEquals("", activity.findViewById<EditText>(R.id.usernameInput).text.toString())
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.buttonContainer).childCount)
        assertNull(activity.playerView.player)
        assertNull(prefs().getString("SAVED_PASS", null))
    }

    @Test
    fun leavingWhilePlayingEntersPictureInPicture() {
        // userLeaving needs the controller, so the activity is built here rather than through
        // start.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get().loggedIn("bride", "vows2026")
        activity.waitUntilPlaying()
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        val header = activity.findViewById<View>(R.id.topHeaderBar)
        val playlist = activity.findViewById<View>(R.id.playlistContainerPanel)
        val castButton = activity.findViewById<View>(R.id.mediaRouteButton)
        // The mode change is delivered by hand in both directions, checking that the header,
        // playlist and cast button hide and then return.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(header, playlist, castButton).map { it.visibility })
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(header, playlist, castButton).map { it.visibility })
    }
}
