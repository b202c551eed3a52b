// Stand-in for Media3's TrackSelectionParameters and its Builder, written for this project's callers.
package androidx.media3.common

/**
 * Keeps eight fields; Media3's parameters carry many more selection constraints.
 */
open class TrackSelectionParameters protected constructor(b: Builder) {
    val overrides: Map<TrackGroup, TrackSelectionOverride> = LinkedHashMap(b.overrides)
    val disabledTrackTypes: Set<Int> = HashSet(b.disabledTrackTypes)
    val preferredAudioLanguages: List<String> = b.preferredAudioLanguages
    val preferredTextLanguages: List<String> = b.preferredTextLanguages
    val maxVideoWidth: Int = b.maxVideoWidth
    val maxVideoHeight: Int = b.maxVideoHeight
    val maxVideoBitrate: Int = b.maxVideoBitrate
    val allowVideoNonSeamlessAdaptiveness: Boolean = b.allowVideoNonSeamlessAdaptiveness

    open fun buildUpon(): Builder = Builder(this)

    open class Builder() {
        internal val overrides = LinkedHashMap<TrackGroup, TrackSelectionOverride>()
        internal val disabledTrackTypes = HashSet<Int>()
        internal var preferredAudioLanguages: List<String> = emptyList()
        internal var preferredTextLanguages: List<String> = emptyList()
        internal var maxVideoWidth = Int.MAX_VALUE
        internal var maxVideoHeight = Int.MAX_VALUE
        internal var maxVideoBitrate = Int.MAX_VALUE
        internal var allowVideoNonSeamlessAdaptiveness = true

        constructor(p: TrackSelectionParameters) : this() {
            overrides.putAll(p.overrides)
            disabledTrackTypes.addAll(p.disabledTrackTypes)
            preferredAudioLanguages = p.preferredAudioLanguages
            preferredTextLanguages = p.preferredTextLanguages
            maxVideoWidth = p.maxVideoWidth
            maxVideoHeight = p.maxVideoHeight
            maxVideoBitrate = p.maxVideoBitrate
            allowVideoNonSeamlessAdaptiveness = p.allowVideoNonSeamlessAdaptiveness
        }

        /** Replaces any override of the same track type. */
        fun setOverrideForType(override: TrackSelectionOverride): Builder = apply {
            clearOverridesOfType(override.type)
            overrides[override.mediaTrackGroup] = override
        }

        fun clearOverrides(): Builder = apply { overrides.clear() }

        fun clearOverridesOfType(trackType: Int): Builder = apply {
            overrides.values.removeAll { it.type == trackType }
        }

        fun setTrackTypeDisabled(trackType: Int, disabled: Boolean): Builder = apply {
            if (disabled) disabledTrackTypes.add(trackType) else disabledTrackTypes.remove(trackType)
        }

        // Stores the codes as given; Media3's setters for audio and text languages normalize each
        // code first.
        fun setPreferredAudioLanguages(vararg languages: String): Builder = apply {
            preferredAudioLanguages = languages.toList()
        }

        fun setPreferredTextLanguages(vararg languages: String): Builder = apply {
            preferredTextLanguages = languages.toList()
        }

        fun setMaxVideoSize(maxVideoWidth: Int, maxVideoHeight: Int): Builder = apply {
            this.maxVideoWidth = maxVideoWidth
            this.maxVideoHeight = maxVideoHeight
        }

        fun setMaxVideoBitrate(maxVideoBitrate: Int): Builder = apply { this.maxVideoBitrate = maxVideoBitrate }

        open fun build(): TrackSelectionParameters = TrackSelectionParameters(this)
    }
}
