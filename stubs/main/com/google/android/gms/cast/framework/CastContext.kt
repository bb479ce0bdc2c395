/*
 * Stand-in for Google Play services' CastContext (play-services-cast-framework), whose Cast module
 * lives in the Google Play services app on a device and cannot start here. It reads the
 * OptionsProvider that the manifest names, as the real one does, and selects Cast routes of the
 * receiver app id that the provider gives.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import androidx.mediarouter.media.MediaRouteSelector

class CastContext private constructor(val context: Context, val castOptions: CastOptions) {

    val mergedSelector: MediaRouteSelector? = MediaRouteSelector.Builder()
        .addControlCategory("$CATEGORY_CAST/${castOptions.receiverApplicationId}")
        .build()

    companion object {
        const val OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        const val CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST"
        private var sharedInstance: CastContext? = null

        @JvmStatic
        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            sharedInstance?.takeIf { it.context === app }?.let { return it }
            val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            val providerName = info.metaData?.getString(OPTIONS_PROVIDER_KEY)
                ?: throw IllegalStateException("The manifest names no $OPTIONS_PROVIDER_KEY")
            val provider = Class.forName(providerName).getDeclaredConstructor().newInstance() as OptionsProvider
            return CastContext(app, provider.getCastOptions(app)).also { sharedInstance = it }
        }
    }
}
