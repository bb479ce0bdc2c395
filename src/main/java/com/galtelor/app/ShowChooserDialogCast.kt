package com.galtelor.app

import android.content.Context
import androidx.appcompat.app.AlertDialog

// Reopens the cast chooser if the dialog is still on screen
internal fun showChooserDialogCast(dialog: AlertDialog, context: Context, videoUrl: String, title: String, onCastStarted: () -> Unit) {
    // Skipped when the user already closed the dialog; dismissing first avoids two stacked
    // choosers.
    if (dialog.isShowing) {
        dialog.dismiss()
        GaltelorUniversalCastManager.showChooserDialog(context, videoUrl, title, onCastStarted)
    }
}
