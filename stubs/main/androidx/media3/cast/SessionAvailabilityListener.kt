/* Stand-in for media3-cast's SessionAvailabilityListener (media3-cast needs Google Play services). */
package androidx.media3.cast

interface SessionAvailabilityListener {
    fun onCastSessionAvailable()
    fun onCastSessionUnavailable()
}
