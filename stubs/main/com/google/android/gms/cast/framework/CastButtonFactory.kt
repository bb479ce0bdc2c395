/* Stand-in for Google Play services' CastButtonFactory: puts CastContext's selector on the button. */
package com.google.android.gms.cast.framework

import android.content.Context
import androidx.mediarouter.app.MediaRouteButton

object CastButtonFactory {
    @JvmStatic
    fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) {
        CastContext.getSharedInstance(context).mergedSelector?.let { button.routeSelector = it }
    }
}
