/*
 * Stand-in for media3-cast's CastPlayer, which needs a real CastContext from Google Play services.
 * It has a session while the selected MediaRouter route matches CastContext's selector, and holds
 * the playback state that the Cast device would hold: items, index, position and play/pause.
 */
package androidx.media3.cast

import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class CastPlayer(private val castContext: CastContext) : SimpleBasePlayer(Looper.getMainLooper()) {

    private val router = MediaRouter.getInstance(castContext.context)
    private var sessionListener: SessionAvailabilityListener? = null
    private var items: List<MediaItem> = emptyList()
    private var index = 0
    private var positionMs = 0L
    private var positionSetAt = 0L
    private var playing = false
    private var prepared = false

    var isCastSessionAvailable = false
        private set

    private val routeCallback = object : MediaRouter.Callback() {
        override fun onRouteSelected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) = updateSession()
        override fun onRouteUnselected(router: MediaRouter, route: MediaRouter.RouteInfo, reason: Int) = updateSession()
    }

    init {
        castContext.mergedSelector?.let { router.addCallback(it, routeCallback) }
        isCastSessionAvailable = selectedRouteIsCast()
    }

    fun setSessionAvailabilityListener(listener: SessionAvailabilityListener?) {
        sessionListener = listener
    }

    /**
     * The session here follows only whether the selected MediaRouter route matches CastContext's
     * selector, whereas the real CastPlayer takes it from CastContext's SessionManager as a Cast
     * session starts or ends.
     */
    private fun selectedRouteIsCast() =
        castContext.mergedSelector?.let { router.selectedRoute.matchesSelector(it) } == true

    private fun updateSession() {
        val available = selectedRouteIsCast()
        if (available == isCastSessionAvailable) return
        isCastSessionAvailable = available
        if (available) sessionListener?.onCastSessionAvailable() else sessionListener?.onCastSessionUnavailable()
    }

    /**
     * Position runs on this process's clock from the last moveTo, whereas the real player reads
     * the position that the receiver reports.
     */
    private fun position() = positionMs + if (playing && prepared) SystemClock.elapsedRealtime() - positionSetAt else 0L

    private fun moveTo(newPositionMs: Long) {
        positionMs = newPositionMs
        positionSetAt = SystemClock.elapsedRealtime()
    }

    override fun getState(): State {
        val builder = State.Builder()
            .setAvailableCommands(Player.Commands.Builder().addAll(
                COMMAND_PLAY_PAUSE, COMMAND_PREPARE, COMMAND_STOP, COMMAND_RELEASE,
                COMMAND_SEEK_TO_DEFAULT_POSITION, COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_SEEK_TO_MEDIA_ITEM,
                COMMAND_SET_MEDIA_ITEM, COMMAND_CHANGE_MEDIA_ITEMS, COMMAND_GET_CURRENT_MEDIA_ITEM,
                COMMAND_GET_TIMELINE, COMMAND_GET_METADATA).build())
            .setPlayWhenReady(playing, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaylist(items.mapIndexed { i, item -> MediaItemData.Builder(i).setMediaItem(item).build() })
        if (items.isEmpty()) return builder.setPlaybackState(STATE_IDLE).build()
        val position = position()
        return builder
            .setCurrentMediaItemIndex(index)
            .setPlaybackState(if (prepared) STATE_READY else STATE_IDLE)
            .setContentPositionMs(
                if (playing && prepared) PositionSupplier.getExtrapolating(position, 1f) else PositionSupplier.getConstant(position))
            .build()
    }

    override fun handleSetMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long): ListenableFuture<*> {
        items = mediaItems.toList()
        index = if (startIndex == C.INDEX_UNSET) 0 else startIndex
        moveTo(if (startPositionMs == C.TIME_UNSET) 0L else startPositionMs)
        return Futures.immediateVoidFuture()
    }

    override fun handlePrepare(): ListenableFuture<*> {
        moveTo(position())
        // Prepare reaches READY at once, with no buffering state, whereas the real player follows
        // the status that the receiver reports.
        prepared = true
        return Futures.immediateVoidFuture()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        moveTo(position())
        playing = playWhenReady
        return Futures.immediateVoidFuture()
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        if (mediaItemIndex != C.INDEX_UNSET) index = mediaItemIndex
        moveTo(if (positionMs == C.TIME_UNSET) 0L else positionMs)
        return Futures.immediateVoidFuture()
    }

    override fun handleStop(): ListenableFuture<*> {
        moveTo(position())
        prepared = false
        return Futures.immediateVoidFuture()
    }

    override fun handleRelease(): ListenableFuture<*> {
        router.removeCallback(routeCallback)
        return Futures.immediateVoidFuture()
    }
}
