/*
 * Restyles the media route controller dialog by wrapping its content in a fixed-size, rounded,
 * bordered frame centered on a transparent, dimmed full-screen window. The fragment creates the
 * dialog as an anonymous subclass whose onCreate sets gravity, animation, transparent background
 * and dim, and it turns volume control off. When the dialog is shown, a listener recolors the
 * title and button2 text. It then detaches the first child of the content view, places it inside a
 * new FrameLayout with a gradient background, and adds that frame back to the content view. A
 * pre-draw listener on the moved content clears the backgrounds of three inner views before every
 * draw, and onResume reapplies the window settings each time the fragment resumes.
 */
package com.galtelor.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.mediarouter.app.MediaRouteControllerDialog
import androidx.mediarouter.app.MediaRouteControllerDialogFragment

class GaltelorControllerFragment : MediaRouteControllerDialogFragment() {

    /**
     * The dialog already exists by now, so these window settings are applied again on every
     * resume, on top of those set in onCreate and on show.
     */
    override fun onResume() {
        super.onResume()
        // Re-apply centering, full-screen layout and transparency to the dialog window
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setDimAmount(0.6f)
    }

    override fun onCreateControllerDialog(context: Context, savedInstanceState: Bundle?): MediaRouteControllerDialog {
        val dialog = object : MediaRouteControllerDialog(context, androidx.appcompat.R.style.Theme_AppCompat_Dialog) {
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                window?.setGravity(Gravity.CENTER)
                window?.setWindowAnimations(android.R.style.Animation_Dialog)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window?.setDimAmount(0.6f)
            }
        }
        
        dialog.setVolumeControlEnabled(false)

        dialog.setOnShowListener {
            // The full-screen size is set here and in onResume; the dialog's onCreate sets only
            // gravity, animation, background and dim.
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val rootView = dialog.findViewById<ViewGroup>(android.R.id.content)
            val googleBox = rootView?.getChildAt(0)
            
            // Proceeds only when the first child exists and is attached directly to the content
            // view, since it is removed from that parent below.
            if (googleBox != null && googleBox.parent == rootView) {
                val title = dialog.findViewById<TextView>(androidx.mediarouter.R.id.mr_control_title)
                title?.setTextColor(Color.WHITE)

                val stopBtn = dialog.findViewById<Button>(android.R.id.button2)
                stopBtn?.setTextColor(Color.parseColor("#C5A059"))

                // Wrap the dialog content in a rounded, bordered frame
                rootView?.removeView(googleBox)

                val density = context.resources.displayMetrics.density
                val widthPx = (340 * density).toInt()
                // The box is a fixed 340 by 150 dp; at density 3.0 that is 1020 by 450 px, and
                // taller content is clipped by the outline.
                val heightPx = (150 * density).toInt() 

                val myGoldBox = android.widget.FrameLayout(context)
                val params = android.widget.FrameLayout.LayoutParams(widthPx, heightPx)
                params.gravity = Gravity.CENTER
                myGoldBox.layoutParams = params
                
                val drawable = android.graphics.drawable.GradientDrawable()
                drawable.shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                drawable.cornerRadius = 40f
                drawable.setColor(Color.parseColor("#E60A0A0A"))
                drawable.setStroke(2, Color.parseColor("#C5A059"))
                
                myGoldBox.background = drawable
                myGoldBox.clipToOutline = true

                val googleParams = android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // The moved content fills the frame, so its size is bounded by the frame's fixed
                // dimensions.
                myGoldBox.addView(googleBox, googleParams)
                rootView?.addView(myGoldBox)

                // Force transparent backgrounds on children
                googleBox.viewTreeObserver.addOnPreDrawListener {
                    // This runs before each draw of the content, so the three backgrounds are
                    // cleared again every frame, including after the dialog resets them.
                    val ids = listOf(
                        androidx.mediarouter.R.id.mr_control_title_container,
                        androidx.mediarouter.R.id.mr_playback_control,
                        androidx.mediarouter.R.id.mr_dialog_area
                    )
                    for (id in ids) {
                        dialog.findViewById<View>(id)?.setBackgroundColor(Color.TRANSPARENT)
                    }
                    // Returning true lets the pending draw go ahead; returning false would cancel
                    // that frame.
                    true
                }
            }
        }
        return dialog
    }
}
