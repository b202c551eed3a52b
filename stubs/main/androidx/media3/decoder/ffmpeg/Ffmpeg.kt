// Stand-in for Media3's FFmpeg extension: the library check and the audio renderer that needs it.
package androidx.media3.decoder.ffmpeg

import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink

object FfmpegLibrary {
    /** True only when the native FFmpeg library loads. */
    @JvmStatic fun isAvailable(): Boolean = try {
        System.loadLibrary("ffmpegJNI")
        true
    } catch (_: Throwable) {
        false
    }
}

/** Decodes any audio format in software. */
class FfmpegAudioRenderer(
    eventHandler: Handler?,
    eventListener: AudioRendererEventListener?,
    audioSink: AudioSink,
) : Renderer {
    override val trackType: Int get() = C.TRACK_TYPE_AUDIO
    override fun supportsFormat(format: Format): Int =
        if (MimeTypes.getTrackType(format.sampleMimeType) == C.TRACK_TYPE_AUDIO) C.FORMAT_HANDLED else C.FORMAT_UNSUPPORTED_TYPE
    override fun decoderName(format: Format): String? = "ffmpeg"
}
