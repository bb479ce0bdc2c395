/*
 * Restyles the media route chooser dialog as a fixed-width, rounded card centered on a dimmed,
 * transparent full-screen window. The fragment builds the chooser through an anonymous subclass
 * whose onCreate sets the window's gravity, animation, transparent background, dim and full-screen
 * size. A show listener then resizes the first child of the content view, gives it a gradient
 * background with a border, and clears the route list's background. The window fills the screen
 * and draws nothing itself, so the resized child, centered inside it, is the only visible box.
 */
package com.galtelor.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.app.MediaRouteChooserDialogFragment

class GaltelorChooserFragment : MediaRouteChooserDialogFragment() {
    override fun onCreateChooserDialog(context: Context, savedInstanceState: Bundle?): MediaRouteChooserDialog {
        val dialog = object : MediaRouteChooserDialog(context, androidx.appcompat.R.style.Theme_AppCompat_Dialog) {
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                window?.setGravity(Gravity.CENTER)
                window?.setWindowAnimations(android.R.style.Animation_Dialog)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window?.setDimAmount(0.6f)
                // Filling the screen makes the transparent window a backdrop, with the sized box
                // centered inside it.
                window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }

        // Runs after the dialog is shown, when its content view hierarchy exists and its first
        // child can be found.
        dialog.setOnShowListener {
            val rootView = dialog.findViewById<ViewGroup>(android.R.id.content)
            val mainBox = rootView?.getChildAt(0)
            
            if (mainBox != null) {
                val density = context.resources.displayMetrics.density
                // Converts 340 dp to pixels; at density 2.0 this is 680 px, and at 3.0 it is 1020
                // px.
                val widthPx = (340 * density).toInt()
                
                // Fixed width, wrap content height, centered
                val params = mainBox.layoutParams
                // Only FrameLayout and LinearLayout params carry a gravity field; with any other
                // params type the box keeps its original size and position.
                if (params is android.widget.FrameLayout.LayoutParams) {
                    params.width = widthPx
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    params.gravity = Gravity.CENTER
                    mainBox.layoutParams = params
                } else if (params is android.widget.LinearLayout.LayoutParams) {
                    params.width = widthPx
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    params.gravity = Gravity.CENTER
                    mainBox.layoutParams = params
                }

                // Override background parameters
                val drawable = GradientDrawable()
                drawable.shape = GradientDrawable.RECTANGLE
                drawable.cornerRadius = 40f
                drawable.setColor(Color.parseColor("#E60A0A0A"))
                drawable.setStroke(2, Color.parseColor("#C5A059"))
                mainBox.background = drawable
                // Clips the box's children to the rounded outline so the list cannot draw over the
                // corners.
                mainBox.clipToOutline = true
            }
            
            // Make the route list background transparent
            val listView = dialog.findViewById<View>(androidx.mediarouter.R.id.mr_chooser_list)
            // The list lookup can return null, so the background is cleared only when the view is
            // found.
            listView?.setBackgroundColor(Color.TRANSPARENT)
        }

        return dialog
    }
}
