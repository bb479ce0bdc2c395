package com.galtelor.app

import android.content.Context
import android.net.wifi.WifiManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Periodic background device discovery
suspend fun CoroutineScope.startDiscoveryLoop(context: Context) {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    // With no WifiManager, the scans still run, just without the lock.
    var multicastLock: WifiManager.MulticastLock? = null
    
    // Hold a multicast lock so discovery packets are received
    wifiManager?.let {
        multicastLock = it.createMulticastLock("Cine6ixCastDiscoveryLock")
        // Reference counted, so this single acquire is balanced by the single release in finally.
        multicastLock?.setReferenceCounted(true)
        multicastLock?.acquire()
    }

    try {
        while (isActive) {
            // 1. Scan for SSDP devices
            GaltelorUniversalCastManager.performSsdpScan()

            // 2. Scan for Galtelor TV receivers
            GaltelorUniversalCastManager.performGaltelorTvScan()

            // 3. Wait for 15 seconds before running the next loop
            delay(15000)
        }
    } catch (e: CancellationException) {
    } catch (e: Exception) {
        // Any other failure ends discovery for good; the loop is not restarted.
        e.printStackTrace()
    } finally {
        // Release the multicast lock when the loop ends
        multicastLock?.let {
            // Releasing an unheld lock throws, hence the isHeld check.
            if (it.isHeld) {
                try {
                    it.release()
                } catch (e: Exception) { }
            }
        }
    }
}
