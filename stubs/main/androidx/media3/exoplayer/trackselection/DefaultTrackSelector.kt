// Stand-in for Media3's DefaultTrackSelector and AdaptiveTrackSelection: holds the parameters and
// picks one track per type from the groups the player loaded.
package androidx.media3.exoplayer.trackselection

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.Renderer

class AdaptiveTrackSelection {
    class Factory
}

/**
 * The factory argument is ignored, so nothing adaptive is built; Media3's DefaultTrackSelector
 * uses it to make selections that switch among video tracks of a group.
 */
class DefaultTrackSelector(context: Context, trackSelectionFactory: AdaptiveTrackSelection.Factory) {
    constructor(context: Context) : this(context, AdaptiveTrackSelection.Factory())

    var parameters: Parameters = Parameters.Builder().build()
        private set

    /** Set by the player that uses this selector, to select again when the parameters change. */
    internal var onInvalidated: (() -> Unit)? = null

    fun buildUponParameters(): Parameters.Builder = parameters.buildUpon()

    fun setParameters(parameters: TrackSelectionParameters) {
        this.parameters = parameters as? Parameters ?: Parameters.Builder(parameters).build()
        // This stub calls back on every call, even with equal parameters; Media3 invalidates only
        // when the new parameters differ from the current ones.
        onInvalidated?.invoke()
    }

    fun setParameters(builder: TrackSelectionParameters.Builder) = setParameters(builder.build())

    /**
     * Per type: nothing when the type is disabled; an override's tracks where one is set; else video:
     * the first handled variant within the size and bitrate limits (an exceeding one if none is
     * handled); audio: preferred language, else DEFAULT, else first; text: preferred language, else
     * FORCED or DEFAULT, else none. Audio and text pick only handled tracks.
     */
    internal fun selectTracks(groups: List<TrackGroup>, renderers: List<Renderer>): Tracks {
        val p = parameters
        val support = groups.map { g -> IntArray(g.length) { supportOf(g.getFormat(it), g.type, renderers) } }
        val selected = groups.map { BooleanArray(it.length) }
        for (type in intArrayOf(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT)) {
            if (type in p.disabledTrackTypes) continue
            val ofType = groups.indices.filter { groups[it].type == type }
            val overridden = ofType.firstOrNull { p.overrides.containsKey(groups[it]) }
            if (overridden != null) {
                for (t in p.overrides.getValue(groups[overridden]).trackIndices) selected[overridden][t] = true
                continue
            }
            val all = ofType.flatMap { g -> (0 until groups[g].length).map { g to it } }
            fun format(c: Pair<Int, Int>): Format = groups[c.first].getFormat(c.second)
            fun handled(c: Pair<Int, Int>) = support[c.first][c.second] == C.FORMAT_HANDLED
            val pick = when (type) {
                C.TRACK_TYPE_VIDEO -> {
                    // If no track fits these limits, this stub selects no video; Media3 by default
                    // exceeds the video constraints and still picks a track.
                    val fits = all.filter {
                        val f = format(it)
                        f.width <= p.maxVideoWidth && f.height <= p.maxVideoHeight && f.bitrate <= p.maxVideoBitrate
                    }
                    fits.firstOrNull(::handled)
                        ?: fits.firstOrNull { support[it.first][it.second] == C.FORMAT_EXCEEDS_CAPABILITIES }
                }
                C.TRACK_TYPE_AUDIO -> {
                    val ok = all.filter(::handled)
                    byLanguage(ok, p.preferredAudioLanguages, ::format)
                        ?: ok.firstOrNull { format(it).selectionFlags and C.SELECTION_FLAG_DEFAULT != 0 }
                        ?: ok.firstOrNull()
                }
                else -> {
                    val ok = all.filter(::handled)
                    byLanguage(ok, p.preferredTextLanguages, ::format)
                        ?: ok.firstOrNull { format(it).selectionFlags and (C.SELECTION_FLAG_FORCED or C.SELECTION_FLAG_DEFAULT) != 0 }
                }
            }
            if (pick != null) selected[pick.first][pick.second] = true
        }
        return Tracks(groups.indices.map { Tracks.Group(groups[it], support[it], selected[it]) })
    }

    private fun byLanguage(candidates: List<Pair<Int, Int>>, preferred: List<String>, format: (Pair<Int, Int>) -> Format): Pair<Int, Int>? {
        for (lang in preferred) {
            candidates.firstOrNull { format(it).language?.substringBefore('-').equals(lang.substringBefore('-'), ignoreCase = true) }
                ?.let { return it }
        }
        return null
    }

    private fun supportOf(format: Format, type: Int, renderers: List<Renderer>): Int =
        renderers.filter { it.trackType == type }.maxOfOrNull { it.supportsFormat(format) } ?: C.FORMAT_UNSUPPORTED_TYPE

    class Parameters private constructor(b: TrackSelectionParameters.Builder) : TrackSelectionParameters(b) {
        override fun buildUpon(): Builder = Builder(this)

        class Builder : TrackSelectionParameters.Builder {
            constructor() : super()
            constructor(p: TrackSelectionParameters) : super(p)

            fun setAllowVideoNonSeamlessAdaptiveness(allow: Boolean): Builder = apply { allowVideoNonSeamlessAdaptiveness = allow }

            override fun build(): Parameters = Parameters(this)
        }
    }
}
