// Stand-in for Media3's C constants; the values are Media3's own (see shared media3-facts).
package androidx.media3.common

object C {
    const val TIME_UNSET: Long = Long.MIN_VALUE + 1
    const val LENGTH_UNSET: Long = -1
    const val RESULT_END_OF_INPUT: Int = -1

    const val TRACK_TYPE_UNKNOWN = -1
    const val TRACK_TYPE_DEFAULT = 0
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
    const val TRACK_TYPE_TEXT = 3
    const val TRACK_TYPE_IMAGE = 4
    const val TRACK_TYPE_METADATA = 5

    const val FORMAT_UNSUPPORTED_TYPE = 0
    const val FORMAT_UNSUPPORTED_SUBTYPE = 1
    const val FORMAT_UNSUPPORTED_DRM = 2
    const val FORMAT_EXCEEDS_CAPABILITIES = 3
    const val FORMAT_HANDLED = 4

    const val SELECTION_FLAG_DEFAULT = 1
    const val SELECTION_FLAG_FORCED = 2
    const val SELECTION_FLAG_AUTOSELECT = 4

    const val ENCODING_AC3 = 5
    const val ENCODING_E_AC3 = 6
    const val ENCODING_DTS = 7
    const val ENCODING_DTS_HD = 8
    const val ENCODING_DOLBY_TRUEHD = 14
    const val ENCODING_AC4 = 17
    const val ENCODING_E_AC3_JOC = 18

    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MOVIE = 3
    const val VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF = Int.MIN_VALUE
}
