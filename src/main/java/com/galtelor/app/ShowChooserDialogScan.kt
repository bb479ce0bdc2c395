package com.galtelor.app

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Background scan that refreshes the chooser dialog afterwards
internal suspend fun showChooserDialogScan(dialog: AlertDialog, context: Context, videoUrl: String, title: String, onCastStarted: () -> Unit) {
    // 1. Scan the network for devices
    GaltelorUniversalCastManager.performSsdpScan()
    // Runs only after the SSDP scan returns, so the chooser waits for both scans.
    GaltelorUniversalCastManager.performGaltelorTvScan()
    
    // 2. Reopen the chooser on the main thread once the scan is done
    withContext(Dispatchers.Main) {
        // Dialog calls must run on the main thread, whatever dispatcher this function was called
        // on.
        showChooserDialogCast(dialog, context, videoUrl, title, onCastStarted)
    }
}
