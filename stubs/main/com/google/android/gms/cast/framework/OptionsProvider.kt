/* Stand-in for Google Play services' OptionsProvider, which the app's CastOptionsProvider implements. */
package com.google.android.gms.cast.framework

import android.content.Context

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}
