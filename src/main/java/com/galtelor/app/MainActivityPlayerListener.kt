/*
 * Reacts to an ExoPlayer's events by updating views and state owned by MainActivity: the
 * highlighted playlist row, the title text, the player's resize mode on TV, and an offline message
 * with a timed retry for live accounts. Error and state events are ignored while the login layout
 * is visible. For live accounts, an error or the end of the stream shows the offline message,
 * hides the player and schedules liveRetryRunnable 8 s later, and reaching READY cancels that
 * retry.
 */
package com.galtelor.app

import android.view.View
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout

@androidx.media3.common.util.UnstableApi
class MainActivityPlayerListener(
    private val exoPlayer: ExoPlayer,
    private val activity: MainActivity
) : Player.Listener {

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        super.onMediaItemTransition(mediaItem, reason)
        // The index comes from the player, not the MediaItem, because highlightActiveRow takes a
        // playlist position.
        val index = exoPlayer.currentMediaItemIndex

        // 1. Highlight the active playlist row for non-live accounts
        if (!activity.isLiveAccount) {
            activity.highlightActiveRow(index)
        }

        // 2. Update the now-playing title
        mediaItem?.mediaMetadata?.title?.let {
            activity.nowPlayingTitle.text = it.toString()
        }

        // 3. Handle TV app aspect ratio changes
        if (activity.isTvApp) {
            // TV resize rule, repeated in onPlaybackStateChanged so both must stay in step: live
            // always fits; otherwise it fits when the playlist is hidden and zooms, filling the
            // view and cropping, while the list is shown.
            if (activity.isLiveAccount) {
                activity.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            } else {
                val listHidden = activity.tvPlaylistScroll.visibility == View.GONE
                activity.playerView.resizeMode = if (listHidden) {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                } else {
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Errors raised while the login screen is shown change nothing.
        if (activity.loginLayout.visibility == View.VISIBLE) {
            return
        }
        if (activity.isLiveAccount) {
            activity.offlineMessage.visibility = View.VISIBLE
            activity.playerView.visibility = View.INVISIBLE
            // Removing before posting keeps a single pending retry, due 8000 ms after the latest
            // error.
            activity.liveRetryHandler.removeCallbacks(activity.liveRetryRunnable)
            activity.liveRetryHandler.postDelayed(activity.liveRetryRunnable, 8000)
        } else {
            // Non-live accounts only get a toast; no retry is scheduled here.
            Toast.makeText(activity, "Network buffering...", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (activity.loginLayout.visibility == View.VISIBLE) {
            return
        }
        when (playbackState) {
            Player.STATE_READY -> {
                activity.offlineMessage.visibility = View.GONE
                activity.playerView.visibility = View.VISIBLE
                if (activity.isLiveAccount) {
                    // A stream that reaches READY cancels any retry still pending from an earlier
                    // error or end.
                    activity.liveRetryHandler.removeCallbacks(activity.liveRetryRunnable)
                }
                if (activity.isTvApp) {
                    if (activity.isLiveAccount) {
                        activity.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    } else {
                        val listHidden = activity.tvPlaylistScroll.visibility == View.GONE
                        activity.playerView.resizeMode = if (listHidden) {
                            AspectRatioFrameLayout.RESIZE_MODE_FIT
                        } else {
                            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        }
                    }
                }
            }
            Player.STATE_ENDED -> {
                // For live accounts the end of a stream is handled like an error; for other
                // accounts STATE_ENDED does nothing.
                if (activity.isLiveAccount) {
                    activity.offlineMessage.visibility = View.VISIBLE
                    activity.playerView.visibility = View.INVISIBLE
                    activity.liveRetryHandler.removeCallbacks(activity.liveRetryRunnable)
                    activity.liveRetryHandler.postDelayed(activity.liveRetryRunnable, 8000)
                }
            }
        }
    }
}
