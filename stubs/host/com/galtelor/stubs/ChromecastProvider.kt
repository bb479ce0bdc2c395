/*
 * Stand-in for a Chromecast on the home network: a MediaRouteProvider that publishes one route
 * whose control filter carries the Cast category of the receiver app id that the app's
 * CastOptionsProvider gives, so that CastContext's selector matches it. Runs and tests add it to
 * MediaRouter (the host's part); selecting it gives the stand-in CastPlayer its session.
 */
package com.galtelor.stubs

import android.content.Context
import android.content.IntentFilter
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext

class ChromecastProvider(context: Context, name: String = "Living Room Chromecast") : MediaRouteProvider(context) {
    init {
        val castFilter = IntentFilter()
        CastContext.getSharedInstance(context).mergedSelector!!.controlCategories.forEach { castFilter.addCategory(it) }
        descriptor = MediaRouteProviderDescriptor.Builder()
            .addRoute(MediaRouteDescriptor.Builder("chromecast", name)
                .addControlFilter(castFilter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setEnabled(true)
                .build())
            .build()
    }

    override fun onCreateRouteController(routeId: String): RouteController = object : RouteController() {}

    companion object {
        /** Adds a stand-in Chromecast to the app's MediaRouter, as a device on the network would. */
        fun addTo(context: Context) = ChromecastProvider(context).also { MediaRouter.getInstance(context).addProvider(it) }
    }
}
