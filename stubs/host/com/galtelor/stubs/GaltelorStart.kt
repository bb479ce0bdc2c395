/*
 * The start command's host (see README): launches MainActivity under Robolectric, inside the
 * private network, as a phone or, with -Dgaltelor.tv=true, as a TV (FEATURE_LEANBACK), with the
 * portal, a Roku, a DLNA renderer, a TV receiver and a Chromecast standing in, then writes what the
 * screen shows to target/galtelor-phone.png or target/galtelor-tv.png. Not a test: the plain test
 * run leaves it out.
 */
package com.galtelor.stubs

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.galtelor.app.GaltelorTvCastService
import com.galtelor.app.GaltelorUniversalCastManager
import com.galtelor.app.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GaltelorStart {
    @Test
    fun start() {
        val tv = System.getProperty("galtelor.tv") == "true"
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
        val hosts = listOf(PortalServer(), SsdpDevice.roku("Living Room Roku"), SsdpDevice.renderer("Bedroom TV"))
        val receiver = Robolectric.buildService(GaltelorTvCastService::class.java).create().get()
        ChromecastProvider.addTo(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            Thread.sleep(25)
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/galtelor-${if (tv) "tv" else "phone"}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Galtelor started as a ${if (tv) "TV" else "phone"}; found ${GaltelorUniversalCastManager.discoveredDevices.map { it.name }}; screen: $png")
        GaltelorUniversalCastManager.stopDiscovery()
        receiver.onDestroy()
        hosts.forEach { it.close() }
    }
}
