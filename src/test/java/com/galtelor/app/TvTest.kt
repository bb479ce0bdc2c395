/*
 * Tests the leanback build of MainActivity and the GaltelorTvCastService receiver. tv() marks
 * FEATURE_LEANBACK before building the activity, which then starts the service and shows a row of
 * cards that take focus. The service answers DISCOVER_GALTELOR_TV datagrams and takes
 * newline-ended JSON commands over TCP on CAST_PORT. A play command produces a started-activity
 * intent carrying cast_url, which the tests hand to a TV activity themselves. stopAll clears the
 * cast singleton, destroys any service the test started, then closes the portal.
 */
package com.galtelor.app

import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.Player
import com.galtelor.stubs.PortalServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TvTest {
    private lateinit var portal: PortalServer
    /**
     * Set only by startService; tests that rely on the activity's own start of the service leave
     * it null, so teardown skips it.
     */
    private var service: GaltelorTvCastService? = null
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun startPortal() {
        forgetMediaRouter()
        portal = PortalServer()
    }

    @After fun stopAll() {
        forgetCasting()
        service?.onDestroy()
        portal.close()
    }

    private fun tv(intent: Intent? = null): ActivityController<MainActivity> {
        // Set before setup so the activity builds its TV layout from the start.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun startService() {
        service = startTvService()
    }

    /** The host's part: the activity that the service's launch intent names. */
    private fun launchedIntent(): Intent {
        // Robolectric records started activities without launching them, so the test peeks until
        // one with cast_url appears, then takes it from the queue.
        waitFor("the launch intent") { shadowOf(app).peekNextStartedActivity()?.hasExtra("cast_url") == true }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Each command uses its own connection: the JSON is written as one line and the socket is
     * closed right after.
     */
    private fun send(command: JSONObject) = Socket("127.0.0.1", GaltelorTvCastService.CAST_PORT).use {
        it.getOutputStream().write("$command\n".toByteArray())
    }

    @Test
    fun dpadBrowsesPostersAndPlaysFullScreen() {
        val activity = tv().get().loggedIn("bride", "vows2026")
        // Logging in on a TV starts the receiver service, and the cast button is hidden there.
        assertEquals(GaltelorTvCastService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mediaRouteButton).visibility)
        val row = activity.findViewById<LinearLayout>(R.id.tvButtonContainer)
        assertEquals(2, row.childCount)
        assertEquals(View.VISIBLE, activity.tvPlaylistScroll.visibility)

        val second = row.getChildAt(1)
        // Focus alone updates the now-playing texts; DPAD_CENTER on the card plays it full screen
        // and hides the row.
        second.requestFocus()
        assertEquals("The Vows", activity.findViewById<TextView>(R.id.tvNowPlayingTitle).text.toString())
        assertEquals("The ceremony and the vows", activity.findViewById<TextView>(R.id.tvNowPlayingDesc).text.toString())
        second.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(View.GONE, activity.tvPlaylistScroll.visibility)
        waitFor("the second video") { activity.playerView.player?.let { it.isPlaying && it.currentMediaItemIndex == 1 } == true }

        assertTrue(!activity.playerView.useController)
        // In full-screen play the controller stays off until a DPAD_UP key, which the activity
        // consumes to turn it on.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        assertTrue(activity.playerView.useController)
        waitFor("the controls") { activity.playerView.isControllerFullyVisible }

        // The first back returns to the row; the second logs out.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, activity.tvPlaylistScroll.visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, activity.loginLayout.visibility)

        // The live account on a TV skips the row and hides the header.
        activity.loggedIn("studio", "onair").waitUntilPlaying()
        assertEquals(View.GONE, activity.tvPlaylistScroll.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.topHeaderBar).visibility)
    }

    @Test
    fun serviceAnswersDiscoveryBroadcasts() {
        // The brand and model are set so the answered name can be checked; the lower-case brand
        // comes back capitalised.
        ShadowBuild.setBrand("acme")
        ShadowBuild.setModel("Lounge TV")
        startService()
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.soTimeout = 500
            val question = "DISCOVER_GALTELOR_TV".toByteArray()
            val answer = DatagramPacket(ByteArray(256), 256)
            // A datagram can be missed while the service is still binding, so the question is sent
            // up to 10 times with a 500 ms wait each, and the test returns on the first answer.
            repeat(10) {
                socket.send(DatagramPacket(question, question.size, InetAddress.getByName("255.255.255.255"), 15988))
                try {
                    socket.receive(answer)
                    // The answer has four '|' fields: a fixed header, brand and model as the name,
                    // the same number the question was sent to, and LeanbackTV.
                    assertEquals("GALTELOR_TV_RESPONSE|Acme Lounge TV|15988|LeanbackTV", String(answer.data, 0, answer.length))
                    return
                } catch (e: SocketTimeoutException) { }
            }
            throw AssertionError("no answer")
        }
    }

    @Test
    fun playCommandLogsInFirstThenPlays() {
        startService()
        val clip = "https://media-portal.example/media/clip.mp4"
        // The command port may not accept connections yet, so sending repeats until it succeeds.
        // The credentials let the launched activity log in before it plays.
        waitFor("the command port") { runCatching { send(JSONObject().put("command", "play").put("url", clip).put("title", "First Dance")
            .put("username", "bride").put("password", "vows2026").put("position", 4000)) }.isSuccess }
        val launch = launchedIntent()
        val activity = tv(Intent(launch)).get()
        activity.waitUntilPlaying()
        val player = activity.playerView.player!!
        assertEquals(clip, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The command's position of 4000 must be used as the start position.
        assertTrue(player.currentPosition >= 4000)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.topHeaderBar).visibility)

        val refused = tv()
        // A TV activity that gets the same launch intent with a wrong cast_pass refuses it and
        // stays on login.
        refused.newIntent(Intent(launch).putExtra("cast_pass", "wrong"))
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid Credentials" }
        assertEquals(View.VISIBLE, refused.get().loginLayout.visibility)
    }

    @Test
    fun phoneCastsToTvAndItsControlsReachThePlayer() {
        startService()
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get().loggedIn("bride", "vows2026")
        phone.waitUntilPlaying()
        val tvController = tv()
        val tv = tvController.get().loggedIn("bride", "vows2026")
        val tvTarget = discovered(GaltelorUniversalCastManager.TargetType.GALTELOR_TV_APP)
        phone.tapCastButton().click(tvTarget.name)
        // The launch intent goes to the TV activity that is already running, as a new intent.
        tvController.newIntent(launchedIntent())
        waitFor("the cast on the TV") { tv.playerView.player?.currentMediaItem?.mediaMetadata?.title == "First Dance" && tv.playerView.player!!.isPlaying }

        val audio = app.getSystemService(AudioManager::class.java)
        // The volume is set to 5 first, so VOL + shows up as a rise in STREAM_MUSIC.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val controls = phone.tapCastButton()
        controls.click("PAUSE")
        waitFor("the pause") { !tv.playerView.player!!.playWhenReady }
        controls.click("PLAY")
        waitFor("the resume") { tv.playerView.player!!.playWhenReady }
        controls.click("VOL +")
        waitFor("the volume") { audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5 }
        controls.click("STOP CASTING")
        // STOP CASTING leaves the TV player idle and shows its header again.
        waitFor("the stop") { tv.playerView.player!!.playbackState == Player.STATE_IDLE }
        assertEquals(View.VISIBLE, tv.findViewById<View>(R.id.topHeaderBar).visibility)
    }
}
