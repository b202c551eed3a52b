// Stand-in for Media3's renderers, DefaultRenderersFactory, DefaultLoadControl, SeekParameters and
// DecoderCounters, written for this project's callers. Renderers here decode nothing: they answer
// which formats they handle and which decoder they would use.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

interface Renderer {
    val trackType: Int
    fun supportsFormat(format: Format): Int
    /** The decoder this renderer would open for the format; null when it has none. */
    fun decoderName(format: Format): String?
}

/**
 * Video: handled when the selector lists a decoder that supports the size; exceeding when it lists
 * decoders but none supports the size, or lists none while the device has one (the selector left it
 * out); unsupported when the device has no decoder for the MIME type. The decoder opened is the
 * first listed that supports the format, else the first listed.
 */
internal class MediaCodecVideoRenderer(private val selector: MediaCodecSelector) : Renderer {
    override val trackType = C.TRACK_TYPE_VIDEO
    override fun supportsFormat(format: Format): Int {
        val mime = format.sampleMimeType ?: return C.FORMAT_UNSUPPORTED_TYPE
        val infos = selector.getDecoderInfos(mime, false, false)
        return when {
            infos.any { it.isFormatSupported(format) } -> C.FORMAT_HANDLED
            infos.isNotEmpty() -> C.FORMAT_EXCEEDS_CAPABILITIES
            MediaCodecSelector.DEFAULT.getDecoderInfos(mime, false, false).isNotEmpty() -> C.FORMAT_EXCEEDS_CAPABILITIES
            else -> C.FORMAT_UNSUPPORTED_TYPE
        }
    }
    override fun decoderName(format: Format): String? {
        val infos = format.sampleMimeType?.let { selector.getDecoderInfos(it, false, false) } ?: return null
        return (infos.firstOrNull { it.isFormatSupported(format) } ?: infos.firstOrNull())?.name
    }
}

/** Audio: handled when a platform decoder is listed for the MIME type. */
internal class MediaCodecAudioRenderer(private val selector: MediaCodecSelector) : Renderer {
    override val trackType = C.TRACK_TYPE_AUDIO
    override fun supportsFormat(format: Format): Int =
        if (decoderName(format) != null) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_TYPE
    override fun decoderName(format: Format): String? =
        format.sampleMimeType?.let { selector.getDecoderInfos(it, false, false).firstOrNull()?.name }
}

internal class TextRenderer : Renderer {
    override val trackType = C.TRACK_TYPE_TEXT
    override fun supportsFormat(format: Format): Int =
        if (MimeTypes.getTrackType(format.sampleMimeType) == C.TRACK_TYPE_TEXT) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_TYPE
    override fun decoderName(format: Format): String? = null
}

open class DefaultRenderersFactory(private val context: Context) {
    private var enableDecoderFallback = false
    private var extensionRendererMode = EXTENSION_RENDERER_MODE_OFF
    private var mediaCodecSelector = MediaCodecSelector.DEFAULT
    private var asynchronousQueueing = true

    fun setEnableDecoderFallback(enabled: Boolean): DefaultRenderersFactory = apply { enableDecoderFallback = enabled }
    fun setExtensionRendererMode(mode: Int): DefaultRenderersFactory = apply { extensionRendererMode = mode }
    fun setMediaCodecSelector(selector: MediaCodecSelector): DefaultRenderersFactory = apply { mediaCodecSelector = selector }
    fun forceDisableMediaCodecAsynchronousQueueing(): DefaultRenderersFactory = apply { asynchronousQueueing = false }

    protected open fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        out.add(MediaCodecAudioRenderer(mediaCodecSelector))
    }

    /** Video first, then the audio renderers, then text. */
    internal fun createRenderers(eventHandler: Handler, audioListener: AudioRendererEventListener): List<Renderer> {
        val out = ArrayList<Renderer>()
        out.add(MediaCodecVideoRenderer(mediaCodecSelector))
        buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
            object : AudioSink {}, eventHandler, audioListener, out)
        out.add(TextRenderer())
        return out
    }

    companion object {
        const val EXTENSION_RENDERER_MODE_OFF = 0
        const val EXTENSION_RENDERER_MODE_ON = 1
        const val EXTENSION_RENDERER_MODE_PREFER = 2
    }
}

/** Buffer settings, kept as given; the stand-in reads maxBufferMs for its buffered position. */
class DefaultLoadControl private constructor(b: Builder) {
    val minBufferMs = b.minBufferMs
    val maxBufferMs = b.maxBufferMs
    val bufferForPlaybackMs = b.bufferForPlaybackMs
    val bufferForPlaybackAfterRebufferMs = b.bufferForPlaybackAfterRebufferMs
    val targetBufferBytes = b.targetBufferBytes
    val prioritizeTimeOverSizeThresholds = b.prioritizeTime
    val backBufferDurationMs = b.backBufferMs
    val retainBackBufferFromKeyframe = b.retainBackBufferFromKeyframe

    class Builder {
        internal var minBufferMs = 50_000
        internal var maxBufferMs = 50_000
        internal var bufferForPlaybackMs = 2_500
        internal var bufferForPlaybackAfterRebufferMs = 5_000
        internal var targetBufferBytes = -1
        internal var prioritizeTime = false
        internal var backBufferMs = 0
        internal var retainBackBufferFromKeyframe = false

        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForPlaybackAfterRebufferMs: Int): Builder = apply {
            this.minBufferMs = minBufferMs
            this.maxBufferMs = maxBufferMs
            this.bufferForPlaybackMs = bufferForPlaybackMs
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs
        }
        fun setTargetBufferBytes(bytes: Int): Builder = apply { targetBufferBytes = bytes }
        fun setPrioritizeTimeOverSizeThresholds(prioritize: Boolean): Builder = apply { prioritizeTime = prioritize }
        fun setBackBuffer(backBufferDurationMs: Int, retainBackBufferFromKeyframe: Boolean): Builder = apply {
            backBufferMs = backBufferDurationMs
            this.retainBackBufferFromKeyframe = retainBackBufferFromKeyframe
        }
        fun build(): DefaultLoadControl = DefaultLoadControl(this)
    }
}

/** A seek lands on the sync point nearest the target within [target - before, target + after]. */
class SeekParameters(@JvmField val toleranceBeforeUs: Long, @JvmField val toleranceAfterUs: Long) {
    internal fun resolve(targetMs: Long, syncPointsMs: List<Long>): Long {
        val lo = if (toleranceBeforeUs / 1000 >= targetMs) Long.MIN_VALUE else targetMs - toleranceBeforeUs / 1000
        val hi = if (toleranceAfterUs / 1000 >= Long.MAX_VALUE - targetMs) Long.MAX_VALUE else targetMs + toleranceAfterUs / 1000
        return syncPointsMs.filter { it in lo..hi }.minByOrNull { Math.abs(it - targetMs) } ?: targetMs
    }

    companion object {
        @JvmField val EXACT = SeekParameters(0, 0)
        @JvmField val CLOSEST_SYNC = SeekParameters(Long.MAX_VALUE, Long.MAX_VALUE)
        @JvmField val PREVIOUS_SYNC = SeekParameters(Long.MAX_VALUE, 0)
        @JvmField val NEXT_SYNC = SeekParameters(0, Long.MAX_VALUE)
        @JvmField val DEFAULT = EXACT
    }
}

/** Decoder statistics; [ensureUpdated] brings the rendered count up to the time played. */
class DecoderCounters internal constructor(private val update: (DecoderCounters) -> Unit) {
    @JvmField var decoderInitCount = 0
    @JvmField var renderedOutputBufferCount = 0
    @JvmField var droppedBufferCount = 0
    @JvmField var droppedToKeyframeCount = 0
    @JvmField var maxConsecutiveDroppedBufferCount = 0
    @JvmField var skippedOutputBufferCount = 0

    fun ensureUpdated() = update(this)
}
