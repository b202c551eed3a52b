// Stand-in for Media3's MimeTypes, written for this project's callers.
package androidx.media3.common

object MimeTypes {
    const val VIDEO_H264 = "video/avc"
    const val VIDEO_H265 = "video/hevc"
    const val AUDIO_AAC = "audio/mp4a-latm"
    const val TEXT_VTT = "text/vtt"
    const val APPLICATION_PGS = "application/pgs"
    const val APPLICATION_DVBSUBS = "application/dvbsubs"
    const val APPLICATION_VOBSUB = "application/vobsub"

    /** True when the top-level type is video. */
    @JvmStatic fun isVideo(mimeType: String?): Boolean = mimeType?.substringBefore('/') == "video"

    /** The track type a MIME type plays on. */
    @JvmStatic fun getTrackType(mimeType: String?): Int = when (mimeType?.substringBefore('/')) {
        "video" -> C.TRACK_TYPE_VIDEO
        "audio" -> C.TRACK_TYPE_AUDIO
        "text" -> C.TRACK_TYPE_TEXT
        else -> if (mimeType == APPLICATION_PGS || mimeType == APPLICATION_DVBSUBS ||
            mimeType == APPLICATION_VOBSUB) C.TRACK_TYPE_TEXT else C.TRACK_TYPE_UNKNOWN
    }
}
