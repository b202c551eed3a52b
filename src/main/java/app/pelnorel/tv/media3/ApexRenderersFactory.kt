/*
 * Extends the default Media3 renderer setup so that audio the platform decoders cannot handle can
 * fall back to an FFmpeg decoder. The superclass fills the shared out list with its usual audio
 * renderers first, then one FFmpeg renderer is appended using the same handler, listener and audio
 * sink.
 */
package app.pelnorel.tv.media3

import android.content.Context
import android.os.Handler

import androidx.media3.common.util.Log
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

import java.util.ArrayList

/**
 * Media3 renderer factory that appends an FFmpeg audio renderer after the default audio renderers.
 */
class ApexRenderersFactory(
    context: Context,
) : DefaultRenderersFactory(context) {

    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        // Runs first so the default renderers come before FFmpeg in out, since the player tries
        // renderers in list order.
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
        // Catching Throwable rather than Exception means a failed native library or class load
        // only logs a warning, and the player keeps the default renderers.
        try {
            if (FfmpegLibrary.isAvailable()) {
                out.add(FfmpegAudioRenderer(eventHandler, eventListener, audioSink))
            } else {
                Log.w("ApexRenderers", "FFmpeg audio library not available")
            }
        } catch (e: Throwable) {
            Log.w("ApexRenderers", "FFmpeg audio renderer not added: ${e.javaClass.simpleName}")
        }
    }
}
