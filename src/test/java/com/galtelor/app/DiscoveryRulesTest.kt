/*
 * Checks how resolveDeviceDetails turns a device's description into a CastTarget. The method is
 * called by reflection with an SsdpDevice's location and an empty second argument, and the result
 * is read back from discoveredDevices. Editing the device's pages between calls changes what the
 * manager fetches, so one device covers several cases.
 */
package com.galtelor.app

import com.galtelor.stubs.SsdpDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules by which a discovered device is named, labelled and addressed. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryRulesTest {
    private val manager = GaltelorUniversalCastManager
    /**
     * stop closes these devices and empties the singleton's list, which would otherwise carry
     * entries into the next test.
     */
    private val devices = mutableListOf<SsdpDevice>()

    @After fun stop() {
        devices.forEach { it.close() }
        manager.discoveredDevices.clear()
    }

    /** Runs the manager's own resolution of a device's description, as a reply to M-SEARCH would. */
    private fun resolveDetails(device: SsdpDevice) {
        GaltelorUniversalCastManager::class.java.getDeclaredMethod("resolveDeviceDetails", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(manager, device.location, "")
    }

    private fun resolve(device: SsdpDevice): GaltelorUniversalCastManager.CastTarget? {
        manager.discoveredDevices.clear()
        resolveDetails(device)
        // Clearing first means any entry found came from this call; singleOrNull gives null when
        // no entry has this location.
        return manager.discoveredDevices.singleOrNull { it.location == device.location }
    }

    @Test
    fun rokuNameFallsBackInOrder() {
        val roku = SsdpDevice.roku("Den").also { devices += it }
        val info = "/query/device-info"
        // The name is taken from friendly-device-name, then from model-name, then from a fixed
        // name when device-info is missing. Adding a bare <root/> page at / switches to a
        // different fixed name.
        roku.pages[info] = "<device-info><friendly-device-name>Den TV</friendly-device-name><model-name>Ultra</model-name></device-info>"
        assertEquals("Den TV", resolve(roku)!!.name)
        roku.pages[info] = "<device-info><model-name>Ultra</model-name></device-info>"
        assertEquals("Ultra", resolve(roku)!!.name)
        roku.pages.remove(info)
        assertEquals("Roku Streaming Player", resolve(roku)!!.name)
        roku.pages["/"] = "<root/>"
        assertEquals("Roku TV Player", resolve(roku)!!.name)
    }

    @Test
    fun rendererBrandLabelsAndControlUrls() {
        val renderer = SsdpDevice.renderer("Hall").also { devices += it }
        val sony = renderer.pages["/"]!!
        fun describe(brand: String, controlUrl: String = "/upnp/control/AVTransport") {
            // Each call starts from the original page text captured above, swapping only the brand
            // string and the control path.
            renderer.pages["/"] = sony.replace("Sony Corporation", brand).replace("/upnp/control/AVTransport", controlUrl)
        }
        // Each known brand string maps to its own label; one with no known brand gets the generic
        // UPnP/DLNA label.
        val labels = listOf("Samsung Electronics", "webOS TV", "VIZIO", "Acme").map { describe(it); resolve(renderer)!!.typeLabel }
        assertEquals(listOf("Samsung Smart TV", "LG Smart TV", "Vizio TV", "Smart Action TV (UPnP/DLNA)"), labels)

        describe("Acme", "dmr/control")
        // A relative control path is resolved against the description's host and port, an absolute
        // one is kept as it is, and an empty one yields no target at all.
        assertEquals("http://127.0.0.1:49152/dmr/control", resolve(renderer)!!.controlUrl)
        describe("Acme", "http://127.0.0.1:8200/ctl")
        assertEquals("http://127.0.0.1:8200/ctl", resolve(renderer)!!.controlUrl)
        describe("Acme", "")
        assertEquals(null, resolve(renderer))
    }

    @Test
    fun oneEntryPerName() {
        // Both renderers share a name on different ports. Only the first one resolved stays
        // listed, even after the second resolves and the first resolves again.
        val first = SsdpDevice.renderer("Hall", 49152).also { devices += it }
        val second = SsdpDevice.renderer("Hall", 49153).also { devices += it }
        resolve(first)
        resolveDetails(second)
        resolveDetails(first)
        assertEquals(listOf(first.location), manager.discoveredDevices.filter { it.name == "Hall" }.map { it.location })
    }
}
