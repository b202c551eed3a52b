// Stand-in for Media3's MediaCodecInfo, MediaCodecSelector and MediaCodecUtil: the device's decoders,
// listed from android.media.MediaCodecList.
package androidx.media3.exoplayer.mediacodec

import android.media.MediaCodecList
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

class MediaCodecInfo(
    @JvmField val name: String,
    @JvmField val mimeType: String,
    @JvmField val capabilities: android.media.MediaCodecInfo.CodecCapabilities?,
    @JvmField val hardwareAccelerated: Boolean,
    @JvmField val softwareOnly: Boolean,
) {
    /** Asks the codec's video capabilities whether the format's size is supported. */
    fun isFormatSupported(format: Format): Boolean {
        if (!MimeTypes.isVideo(mimeType) || format.width <= 0 || format.height <= 0) return true
        val vc = capabilities?.videoCapabilities ?: return false
        return vc.isSizeSupported(format.width, format.height)
    }
}

fun interface MediaCodecSelector {
    fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): List<MediaCodecInfo>

    companion object {
        /** Every decoder the device lists for the MIME type, in the platform's order. */
        @JvmField val DEFAULT = MediaCodecSelector { mimeType, secure, tunneling ->
            MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling)
        }
    }
}

object MediaCodecUtil {
    @JvmStatic fun getDecoderInfos(mimeType: String, secure: Boolean, tunneling: Boolean): List<MediaCodecInfo> {
        val out = ArrayList<MediaCodecInfo>()
        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            if (info.isEncoder || (!secure && info.name.endsWith(".secure"))) continue
            val type = info.supportedTypes.firstOrNull { it.equals(mimeType, ignoreCase = true) } ?: continue
            out.add(MediaCodecInfo(info.name, mimeType, info.getCapabilitiesForType(type),
                info.isHardwareAccelerated, info.isSoftwareOnly))
        }
        return out
    }

    /** Decoders for the format's own MIME type, through the selector. */
    @JvmStatic fun getDecoderInfosSoftMatch(
        selector: MediaCodecSelector, format: Format, secure: Boolean, tunneling: Boolean,
    ): List<MediaCodecInfo> = format.sampleMimeType?.let { selector.getDecoderInfos(it, secure, tunneling) } ?: emptyList()

    /** Decoders for the base codec of a Dolby Vision stream (HEVC or AVC); empty for anything else. */
    @JvmStatic fun getAlternativeDecoderInfos(
        selector: MediaCodecSelector, format: Format, secure: Boolean, tunneling: Boolean,
    ): List<MediaCodecInfo> {
        if (format.sampleMimeType != "video/dolby-vision") return emptyList()
        val codec = format.codecs?.substringBefore('.') ?: return emptyList()
        val alt = when (codec) {
            "dvhe", "dvh1" -> MimeTypes.VIDEO_H265
            "dvav", "dva1" -> MimeTypes.VIDEO_H264
            else -> return emptyList()
        }
        return selector.getDecoderInfos(alt, secure, tunneling)
    }
}
