// Stand-in for Media3's small value classes (Timeline, PlaybackParameters, VideoSize, AudioAttributes),
// written for this project's callers.
package androidx.media3.common

/** The windows the player can play; the stand-in's sources give one. */
class Timeline(private val windows: List<Window>) {
    val isEmpty: Boolean get() = windows.isEmpty()
    val windowCount: Int get() = windows.size

    fun getWindow(windowIndex: Int, window: Window): Window {
        val w = windows[windowIndex]
        window.durationUs = w.durationUs
        window.defaultPositionMs = w.defaultPositionMs
        window.isSeekable = w.isSeekable
        window.isDynamic = w.isDynamic
        return window
    }

    class Window {
        @JvmField var durationUs: Long = C.TIME_UNSET
        /**
         * A plain millisecond field; Media3's Window stores defaultPositionUs and derives this
         * value from it.
         */
        @JvmField var defaultPositionMs: Long = 0
        @JvmField var isSeekable = false
        @JvmField var isDynamic = false
        val durationMs: Long get() = if (durationUs == C.TIME_UNSET) C.TIME_UNSET else durationUs / 1000
    }

    companion object {
        @JvmField val EMPTY = Timeline(emptyList())
    }
}

/**
 * Accepts any speed and pitch, while Media3's constructor rejects values that are not positive.
 */
class PlaybackParameters(@JvmField val speed: Float, @JvmField val pitch: Float = 1f) {
    companion object {
        @JvmField val DEFAULT = PlaybackParameters(1f, 1f)
    }
}

class VideoSize(
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val unappliedRotationDegrees: Int = 0,
    @JvmField val pixelWidthHeightRatio: Float = 1f,
)

class AudioAttributes private constructor(@JvmField val usage: Int, @JvmField val contentType: Int) {
    class Builder {
        private var usage = C.USAGE_MEDIA
        private var contentType = 0
        fun setUsage(usage: Int): Builder = apply { this.usage = usage }
        fun setContentType(contentType: Int): Builder = apply { this.contentType = contentType }
        fun build(): AudioAttributes = AudioAttributes(usage, contentType)
    }

    companion object {
        @JvmField val DEFAULT = Builder().build()
    }
}
