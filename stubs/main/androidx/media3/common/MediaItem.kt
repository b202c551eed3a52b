// Stand-in for Media3's MediaItem, its Builder and LiveConfiguration, written for this project's callers.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val uri: Uri, val liveConfiguration: LiveConfiguration) {

    class Builder {
        private var uri: Uri = Uri.EMPTY
        private var live = LiveConfiguration.Builder().build()

        fun setUri(uri: String): Builder = apply { this.uri = Uri.parse(uri) }
        fun setLiveConfiguration(liveConfiguration: LiveConfiguration): Builder = apply { live = liveConfiguration }
        fun build(): MediaItem = MediaItem(uri, live)
    }

    /** Playback speed bounds for live catch-up (kept; the stand-in plays at the set speed). */
    class LiveConfiguration private constructor(val minPlaybackSpeed: Float, val maxPlaybackSpeed: Float) {
        class Builder {
            private var min = -Float.MAX_VALUE
            private var max = -Float.MAX_VALUE
            fun setMinPlaybackSpeed(speed: Float): Builder = apply { min = speed }
            fun setMaxPlaybackSpeed(speed: Float): Builder = apply { max = speed }
            fun build(): LiveConfiguration = LiveConfiguration(min, max)
        }
    }

    companion object {
        @JvmStatic fun fromUri(uri: String): MediaItem = Builder().setUri(uri).build()
    }
}
