/*
 * Tests the Google Cast path. ChromecastProvider.addTo adds a Cast route to the activity's
 * MediaRouter. Choosing that route swaps the PlayerView's player for a CastPlayer, which takes
 * over the playlist index and position. Stopping the session returns to an ExoPlayer at the point
 * reached on the Cast side, and the route button's click shows GaltelorChooserFragment or
 * GaltelorControllerFragment, depending on whether a route is selected.
 */
package com.galtelor.app

import android.view.View
import android.widget.LinearLayout
import androidx.media3.cast.CastPlayer
import androidx.media3.exoplayer.ExoPlayer
import androidx.mediarouter.media.MediaRouter
import com.galtelor.stubs.ChromecastProvider
import com.galtelor.stubs.PortalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GoogleCastTest {
    private lateinit var portal: PortalServer

    @Before fun startPortal() {
        // MediaRouter's static router is reset so that the route added later belongs to this
        // test's Application.
        forgetMediaRouter()
        portal = PortalServer()
    }

    @After fun stopAll() {
        forgetCasting()
        portal.close()
    }

    private fun phoneWithChromecast() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { ChromecastProvider.addTo(it) }

    @Test
    fun castSessionTakesPlaybackThereAndBack() {
        val activity = phoneWithChromecast().loggedIn("bride", "vows2026")
        activity.waitUntilPlaying()
        // This local position must carry over, which is checked below with currentPosition >= 3000
        // on the CastPlayer.
        activity.playerView.player!!.seekTo(3_000)

        val chooser = activity.tapCastButton()
        assertTrue(chooser.texts().containsAll(listOf("Living Room Chromecast", "Chromecast / Google Cast")))
        chooser.click("Living Room Chromecast")
        waitFor("the Cast session") { activity.playerView.player is CastPlayer }
        val cast = activity.playerView.player as CastPlayer
        assertTrue(cast.isCastSessionAvailable && cast.isPlaying)
        assertEquals(0, cast.currentMediaItemIndex)
        assertTrue(cast.currentPosition >= 3_000)

        // While casting, clicking the second card moves the CastPlayer to item 1 and shows a toast
        // instead of playing locally.
        activity.findViewById<LinearLayout>(R.id.buttonContainer).getChildAt(1).performClick()
        assertEquals("Playing on Cast device...", ShadowToast.getTextOfLatestToast())
        assertEquals(1, cast.currentMediaItemIndex)
        // Sets the position the phone must resume from once the session ends.
        cast.seekTo(7_000)

        activity.tapCastButton().click("STOP CASTING")
        val router = MediaRouter.getInstance(activity)
        // After the stop, the player is an ExoPlayer again, at item 1 and at least 7000 ms, with
        // the default route selected.
        waitFor("playback back on the phone") { (activity.playerView.player as? ExoPlayer)?.isPlaying == true }
        assertTrue(router.selectedRoute.isDefault)
        val local = activity.playerView.player!!
        assertEquals(1, local.currentMediaItemIndex)
        assertTrue(local.currentPosition >= 7_000)
    }

    @Test
    fun mediaRouteButtonClickShowsStyledDialogs() {
        val activity = phoneWithChromecast()
        val button = activity.findViewById<View>(R.id.mediaRouteButton)
        fun shownFragment() = activity.supportFragmentManager.fragments.lastOrNull()
        // performClick goes through the button's click path, unlike tapCastButton's touch event.
        // The shown dialog is read as the last fragment in supportFragmentManager.
        button.performClick()
        waitFor("the chooser") { shownFragment() is GaltelorChooserFragment }
        assertTrue((shownFragment() as GaltelorChooserFragment).dialog!!.isShowing)
        (shownFragment() as GaltelorChooserFragment).dismiss()

        val router = MediaRouter.getInstance(activity)
        // Selecting the route on the router directly, without the chooser, is enough for the next
        // click to show the controller.
        router.selectRoute(router.routes.first { it.name == "Living Room Chromecast" })
        button.performClick()
        waitFor("the controller") { shownFragment() is GaltelorControllerFragment }
        assertTrue((shownFragment() as GaltelorControllerFragment).dialog!!.isShowing)
    }
}
