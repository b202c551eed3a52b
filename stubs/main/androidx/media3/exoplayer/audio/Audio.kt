// Stand-in for Media3's audio pieces: AudioCapabilities (read from the HDMI plug broadcast), the audio
// sink and renderer event listener interfaces.
package androidx.media3.exoplayer.audio

import android.content.Context
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import androidx.media3.common.AudioAttributes

/** Where decoded audio goes. */
interface AudioSink

/** Told of the audio renderer's decoder. */
interface AudioRendererEventListener {
    fun onAudioDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}
}

class AudioCapabilities private constructor(private val encodings: IntArray, val maxChannelCount: Int) {

    fun supportsEncoding(encoding: Int): Boolean = encodings.contains(encoding)

    companion object {
        private val DEFAULT = AudioCapabilities(intArrayOf(AudioFormat.ENCODING_PCM_16BIT), 2)

        /** The sink's encodings from the sticky HDMI audio plug broadcast; unplugged is stereo PCM. */
        @JvmStatic fun getCapabilities(
            context: Context, audioAttributes: AudioAttributes, routedDevice: AudioDeviceInfo?,
        ): AudioCapabilities {
            val intent = context.registerReceiver(null, IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG))
                ?: return DEFAULT
            if (intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) return DEFAULT
            val encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS) ?: intArrayOf()
            return AudioCapabilities(
                encodings + AudioFormat.ENCODING_PCM_16BIT,
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2),
            )
        }
    }
}
