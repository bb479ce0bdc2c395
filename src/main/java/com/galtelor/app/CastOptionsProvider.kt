/*
 * Supplies the Cast framework's options: a CastOptions with only a receiver application ID set,
 * and no extra session providers.
 */
package com.galtelor.app

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * CastOptionsProvider
 *
 * Tells the Google Cast Framework which receiver app to use.
 */
class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId("YOUR_RECEIVER_APP_ID")
            .build()

    /**
     * Returning null adds no session providers beyond the Cast framework's own.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
