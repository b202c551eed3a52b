// Stand-in for Media3's TrackGroup, Tracks and TrackSelectionOverride, written for this project's callers.
package androidx.media3.common

/** Tracks of one kind that the player can switch between; the type follows the first format's MIME. */
class TrackGroup(vararg formats: Format) {
    private val formats = formats.toList()
    val length: Int get() = formats.size
    val type: Int = MimeTypes.getTrackType(formats.firstOrNull()?.sampleMimeType)

    fun getFormat(index: Int): Format = formats[index]
}

class Tracks(val groups: List<Group>) {
    val isEmpty: Boolean get() = groups.isEmpty()

    class Group(
        val mediaTrackGroup: TrackGroup,
        private val trackSupport: IntArray,
        private val trackSelected: BooleanArray,
    ) {
        val length: Int get() = mediaTrackGroup.length
        val type: Int get() = mediaTrackGroup.type

        fun getTrackFormat(trackIndex: Int): Format = mediaTrackGroup.getFormat(trackIndex)
        fun getTrackSupport(trackIndex: Int): Int = trackSupport[trackIndex]
        fun isTrackSelected(trackIndex: Int): Boolean = trackSelected[trackIndex]
        fun isTrackSupported(trackIndex: Int): Boolean = isTrackSupported(trackIndex, false)

        /** Handled, or with [allowExceedsCapabilities] also exceeding the device's capabilities. */
        fun isTrackSupported(trackIndex: Int, allowExceedsCapabilities: Boolean): Boolean =
            trackSupport[trackIndex] == C.FORMAT_HANDLED ||
                (allowExceedsCapabilities && trackSupport[trackIndex] == C.FORMAT_EXCEEDS_CAPABILITIES)
    }

    companion object {
        @JvmField val EMPTY = Tracks(emptyList())
    }
}

/** Forces the given tracks of one group to be selected; an index outside the group throws. */
class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndices: List<Int>) {
    constructor(mediaTrackGroup: TrackGroup, trackIndex: Int) : this(mediaTrackGroup, listOf(trackIndex))

    init {
        trackIndices.firstOrNull { it !in 0 until mediaTrackGroup.length }
            ?.let { throw IndexOutOfBoundsException("track $it of a group of ${mediaTrackGroup.length}") }
    }

    val type: Int get() = mediaTrackGroup.type
}
