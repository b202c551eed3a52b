// Stand-in for Media3's Format and ColorInfo: the fields this project reads.
package androidx.media3.common

/**
 * Named constructor arguments stand in for Media3's Format.Builder; unset numbers default to -1
 * like its NO_VALUE.
 */
class Format(
    @JvmField val id: String? = null,
    @JvmField val label: String? = null,
    @JvmField val language: String? = null,
    @JvmField val sampleMimeType: String? = null,
    @JvmField val codecs: String? = null,
    @JvmField val bitrate: Int = -1,
    @JvmField val width: Int = -1,
    @JvmField val height: Int = -1,
    @JvmField val frameRate: Float = -1f,
    @JvmField val channelCount: Int = -1,
    @JvmField val sampleRate: Int = -1,
    @JvmField val selectionFlags: Int = 0,
    @JvmField val colorInfo: ColorInfo? = null,
)

class ColorInfo(@JvmField val colorTransfer: Int, @JvmField val lumaBitdepth: Int = -1) {
    companion object {
        private const val COLOR_TRANSFER_ST2084 = 6
        private const val COLOR_TRANSFER_HLG = 7

        /** PQ (ST 2084) and HLG transfers are HDR. */
        @JvmStatic fun isTransferHdr(colorInfo: ColorInfo?): Boolean =
            colorInfo != null && (colorInfo.colorTransfer == COLOR_TRANSFER_ST2084 ||
                colorInfo.colorTransfer == COLOR_TRANSFER_HLG)
    }
}
