// Stand-in for Media3's AnalyticsListener: the callbacks this project overrides.
package androidx.media3.exoplayer.analytics

interface AnalyticsListener {
    /**
     * Unlike Media3's EventTime, this holds only realtimeMs, no timeline or period.
     */
    class EventTime(@JvmField val realtimeMs: Long)

    fun onVideoDecoderInitialized(eventTime: EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}
    fun onAudioDecoderInitialized(eventTime: EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}
    fun onDroppedVideoFrames(eventTime: EventTime, droppedFrames: Int, elapsedMs: Long) {}
    fun onBandwidthEstimate(eventTime: EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {}
    fun onVideoCodecError(eventTime: EventTime, videoCodecError: Exception) {}
}
