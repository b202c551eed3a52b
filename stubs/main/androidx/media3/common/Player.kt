// Stand-in for Media3's Player interface: its constants, Listener and PositionInfo, for this project's callers.
package androidx.media3.common

import android.view.SurfaceView
import androidx.media3.common.text.CueGroup

/**
 * Declares only duration and the two surface-view calls; Media3's Player has many more.
 */
interface Player {
    val duration: Long
    fun setVideoSurfaceView(surfaceView: SurfaceView?)
    fun clearVideoSurfaceView(surfaceView: SurfaceView?)

    /**
     * Holds only positionMs; Media3's PositionInfo also carries item and period indices, content
     * position and ad indices.
     */
    class PositionInfo(@JvmField val positionMs: Long)

    interface Listener {
        fun onTimelineChanged(timeline: Timeline, reason: Int) {}
        fun onTracksChanged(tracks: Tracks) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onPositionDiscontinuity(oldPosition: PositionInfo, newPosition: PositionInfo, reason: Int) {}
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
        fun onRenderedFirstFrame() {}
        fun onCues(cueGroup: CueGroup) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val DISCONTINUITY_REASON_AUTO_TRANSITION = 0
        const val DISCONTINUITY_REASON_SEEK = 1
        const val DISCONTINUITY_REASON_SEEK_ADJUSTMENT = 2
        const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
        const val PLAYBACK_SUPPRESSION_REASON_NONE = 0
        const val TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0
        const val TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1
    }
}
