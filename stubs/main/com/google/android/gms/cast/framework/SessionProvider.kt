/* Stand-in for Google Play services' SessionProvider: the type OptionsProvider names, no more. */
package com.google.android.gms.cast.framework

abstract class SessionProvider
