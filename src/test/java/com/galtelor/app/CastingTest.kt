/*
 * Drives the phone's casting end to end under Robolectric, with SsdpDevice instances and the TV
 * receiver service running on the loopback. The activity's discovery lists them as
 * GaltelorUniversalCastManager targets, and taps on the cast button open either the chooser or the
 * controls dialog, whose clicks send commands. Each resource a test opens goes into closing.
 * stopAll first clears the singleton manager with forgetCasting and then closes those resources
 * newest first, so the PortalServer opened in startPortal goes last. The assertions read the
 * requests each device recorded, or the broadcast intents that carry TV commands as JSON.
 */
package com.galtelor.app

import android.net.wifi.WifiManager
import android.view.View
import com.galtelor.app.GaltelorUniversalCastManager.TargetType
import com.galtelor.stubs.PortalServer
import com.galtelor.stubs.SsdpDevice
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CastingTest {
    /**
     * Resources in the order they were opened; stopAll closes them in reverse, so devices and the
     * TV service stop before the PortalServer does.
     */
    private val closing = mutableListOf<AutoCloseable>()
    /**
     * Registers thing for closing after the test and returns it unchanged, so a call can wrap a
     * constructor inline.
     */
    private fun <T : AutoCloseable> running(thing: T) = thing.also { closing += it }
    private val manager = GaltelorUniversalCastManager

    @Before fun startPortal() {
        forgetMediaRouter()
        running(PortalServer())
    }

    @After fun stopAll() {
        // forgetCasting stops discovery and waits for the manager's coroutines to end, so none of
        // them is still sending to a device that the loop below closes.
        forgetCasting()
        closing.reversed().forEach { it.close() }
    }

    /**
     * The service is not AutoCloseable, so its onDestroy is wrapped; stopAll then ends it along
     * with the devices.
     */
    private fun startTv() = startTvService().also { service -> closing += AutoCloseable { service.onDestroy() } }

    /**
     * Waiting for local playback first gives the casting tests something to pause, which they
     * check through playWhenReady.
     */
    private fun loggedInPhone() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .loggedIn("bride", "vows2026").apply { waitUntilPlaying() }

    /**
     * Each TV command, parsed from the command_json extra of the recorded broadcasts in the order
     * Robolectric kept them; a matching broadcast without that extra fails on the !!.
     */
    private fun tvCommands() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .filter { it.action == "com.galtelor.app.TV_CAST_COMMAND" }.map { JSONObject(it.getStringExtra("command_json")!!) }

    @Test
    fun discoveryFindsRokuRendererAndTv() {
        running(SsdpDevice.roku("Living Room Roku"))
        running(SsdpDevice.renderer("Bedroom TV"))
        startTv()
        // Setting up the activity without logging in is enough to start discovery.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The destructuring relies on the list order ROKU, DLNA, GALTELOR_TV_APP; discovered waits
        // separately for each type.
        val (roku, renderer, tv) = listOf(TargetType.ROKU, TargetType.DLNA, TargetType.GALTELOR_TV_APP).map(::discovered)
        val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
        // Exactly one WifiManager lock must be held while discovery runs.
        assertEquals("the multicast lock", 1, shadowOf(wifi).activeLockCount)
        assertEquals("Living Room Roku", roku.name)
        assertEquals("Bedroom TV", renderer.name)
        assertEquals("Sony Bravia", renderer.typeLabel)
        // The renderer's control URL joins the host and port of its description with the
        // AVTransport path, while the TV target's controlUrl is only an address and a port, with
        // no scheme.
        assertEquals("http://127.0.0.1:49152/upnp/control/AVTransport", renderer.controlUrl)
        assertEquals("127.0.0.1:15988", tv.controlUrl)
    }

    @Test
    fun chooserCastsToRokuAndPausesThePhone() {
        // With TargetType.ROKU, a chooser click launches with one POST whose query carries the
        // clip URL and title, then closes the dialog and pauses the phone.
        val roku = running(SsdpDevice.roku("Living Room Roku"))
        val activity = loggedInPhone()
        discovered(TargetType.ROKU)
        val chooser = activity.tapCastButton()
        assertTrue(chooser.texts().containsAll(listOf("CAST TO DEVICE", "Living Room Roku", "Roku Device")))
        chooser.click("Living Room Roku")
        waitFor("the launch") { roku.requests.any { it.startsWith("POST /input/15985") } }
        // The launch query is form-encoded: the clip URL's ':', '/', '?', '=' and '&' become %3A,
        // %2F, %3F, %3D and %26, and the space in the title becomes '+'.
        assertEquals("POST /input/15985?t=v&u=https%3A%2F%2Fmedia-portal.example%2Fmedia%2Fclip.mp4%3Fsize%3D160%26fps%3D1&videoName=First+Dance",
            roku.requests.first { it.startsWith("POST /input") }.trim())
        assertFalse(chooser.isShowing)
        assertFalse(activity.playerView.player!!.playWhenReady)
    }

    @Test
    fun chooserCastsToRendererWithSoap() {
        val renderer = running(SsdpDevice.renderer("Bedroom TV"))
        val activity = loggedInPhone()
        discovered(TargetType.DLNA)
        activity.tapCastButton().click("Bedroom TV")
        // Returns the index of the first POST that names the action in the quoted urn#Action form,
        // or -1, so comparing indexes checks the order in which the renderer received the actions.
        fun soap(action: String) = renderer.requests.indexOfFirst { it.startsWith("POST") && it.contains("\"urn:schemas-upnp-org:service:AVTransport:1#$action\"") }
        waitFor("Play") { soap("Play") >= 0 }
        // The range 0 until soap("Play") excludes both -1 and Play's own index, so
        // SetAVTransportURI must be present and must come strictly before Play.
        assertTrue("SetAVTransportURI before Play", soap("SetAVTransportURI") in 0 until soap("Play"))
        val (setUri, play) = listOf(soap("SetAVTransportURI"), soap("Play")).map { renderer.requests[it] }
        // In the SOAP XML body, the '&' of the clip URL's query is escaped as &amp;.
        assertTrue(setUri.contains("<CurrentURI>https://media-portal.example/media/clip.mp4?size=160&amp;fps=1</CurrentURI>"))
        assertTrue(play.contains("#Play\"") && play.contains("<Speed>1</Speed>"))
        assertFalse(activity.playerView.player!!.playWhenReady)
    }

    @Test
    fun chooserCastsToTvRunningTheApp() {
        startTv()
        val activity = loggedInPhone()
        val tv = discovered(TargetType.GALTELOR_TV_APP)
        activity.tapCastButton().click(tv.name)
        // A local function, so each call during the wait rereads the recorded broadcasts.
        fun play() = tvCommands().firstOrNull { it.getString("command") == "play" }
        waitFor("the play command") { play() != null }
        val play = play()!!
        assertEquals("https://media-portal.example/media/clip.mp4?size=160&fps=1", play.getString("url"))
        assertEquals("First Dance", play.getString("title"))
        assertFalse(activity.playerView.player!!.playWhenReady)
    }

    @Test
    fun controlsDriveEachTargetType() {
        val roku = running(SsdpDevice.roku("Living Room Roku"))
        val renderer = running(SsdpDevice.renderer("Bedroom TV"))
        startTv()
        val activity = loggedInPhone()
        for (target in listOf(TargetType.ROKU, TargetType.DLNA, TargetType.GALTELOR_TV_APP).map(::discovered)) {
            activity.tapCastButton().click(target.name)
            // With a target active, the same button opens the controls dialog instead of the
            // chooser.
            val controls = activity.tapCastButton()
            assertTrue(controls.texts().containsAll(listOf("NOW CASTING", target.name, "Streaming: First Dance")))
            listOf("PAUSE", "VOL +", "VOL -").forEach { controls.click(it) }
            controls.click("STOP CASTING")
            // STOP CASTING clears activeCastTarget at once and closes the dialog, so the next
            // round's tap opens the chooser again.
            assertNull(manager.activeCastTarget)
            assertFalse(controls.isShowing)
        }
        fun keys() = roku.requests.filter { it.startsWith("POST /keypress/") }.map { it.trim().removePrefix("POST /keypress/") }
        // The keys are sorted before comparing, so arrival order doesn't matter. An exact match
        // means each key came once: the launch is not a keypress, and by elimination PAUSE and
        // STOP CASTING account for Play and Home.
        val sentKeys = listOf("Home", "Play", "VolumeDown", "VolumeUp")
        waitFor("the Roku keys") { keys().containsAll(sentKeys) }
        assertEquals(sentKeys, keys().sorted())
        // Takes the third space-separated token of each recorded request, drops the empty ones,
        // and keeps the part after '#' without quotes.
        fun actions() = renderer.requests.map { it.split(" ")[2] }.filter { it.isNotEmpty() }.map { it.substringAfter("#").trim('"') }
        // An exact match of four actions means the volume buttons sent nothing to the renderer.
        // The cast sent SetAVTransportURI and Play, and the other two came from PAUSE and STOP
        // CASTING.
        val sentActions = listOf("Pause", "Play", "SetAVTransportURI", "Stop")
        waitFor("the renderer's actions") { actions().containsAll(sentActions) }
        assertEquals(sentActions, actions().sorted())
        // optInt returns 0 when amount is absent, so only volume commands get a suffix: an amount
        // of 1 gives volume1 and -1 gives volume-1.
        fun commands() = tvCommands().map { it.getString("command") + (it.optInt("amount").takeIf { a -> a != 0 } ?: "") }
        val sentCommands = listOf("pause", "play", "stop", "volume-1", "volume1")
        waitFor("the TV's commands") { commands().containsAll(sentCommands) }
        assertEquals(sentCommands, commands().sorted())
    }

    @Test
    fun chooserWithNoDeviceScansAndReopens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The scan that setup started is stopped and awaited, so the device added afterwards is
        // unknown when the button is tapped, and the chooser opens in its searching state.
        manager.stopDiscovery()
        awaitCastWork() // the scan under way ends, and no further one starts
        running(SsdpDevice.roku("Living Room Roku"))
        val searching = activity.tapCastButton()
        assertTrue(searching.texts().any { it.startsWith("Searching for playback devices...") })
        // The chooser must scan on its own, then replace itself with a different, showing dialog
        // that lists the device.
        waitFor("the reopened chooser") { ShadowDialog.getLatestDialog() !== searching && ShadowDialog.getLatestDialog().isShowing }
        assertFalse(searching.isShowing)
        assertTrue(ShadowDialog.getLatestDialog().texts().contains("Living Room Roku"))
    }
}
