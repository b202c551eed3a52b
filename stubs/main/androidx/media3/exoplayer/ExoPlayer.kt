// Stand-in for Media3's ExoPlayer: not a playback engine. It loads through the sources' data sources
// (HLS playlists as text, progressive streams read to the end), keeps a position clock, selects
// tracks and names decoders, and reports all of it to its listeners on its looper. Nothing is
// demuxed, decoded or rendered.
package androidx.media3.exoplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Public calls drive a small state machine on the looper (IDLE, BUFFERING, READY, ENDED) and tell
 * the listeners at once, while loads run on one daemon loader thread. Each load result is posted
 * back and is dropped if a newer generation has started, so setMediaSource, stop, clearMediaItems
 * and fail cancel loads by bumping it. While playing, the position is derived from elapsed time
 * and speed. A 100 ms tick ends or reloads the window and refreshes the subtitle cues.
 */
class ExoPlayer private constructor(b: Builder) : Player {

    class Builder(internal val context: Context, internal val renderersFactory: DefaultRenderersFactory) {
        constructor(context: Context) : this(context, DefaultRenderersFactory(context))

        internal var loadControl = DefaultLoadControl.Builder().build()
        internal var trackSelector: DefaultTrackSelector? = null
        internal var looper: Looper? = null
        internal var releaseTimeoutMs = 500L
        /**
         * The audio attributes, the focus and noisy flags, the frame-rate strategy and the
         * detach-surface timeout are stored but never read by the player. So no audio focus is
         * requested and nothing pauses on noisy output, unlike Media3 when focus handling is on.
         */
        internal var detachSurfaceTimeoutMs = 2_000L
        internal var frameRateStrategy = 0
        internal var audioAttributes = AudioAttributes.DEFAULT
        internal var handleAudioFocus = false
        internal var handleAudioBecomingNoisy = false

        fun setLoadControl(loadControl: DefaultLoadControl): Builder = apply { this.loadControl = loadControl }
        fun setTrackSelector(trackSelector: DefaultTrackSelector): Builder = apply { this.trackSelector = trackSelector }
        fun setLooper(looper: Looper): Builder = apply { this.looper = looper }
        fun setReleaseTimeoutMs(releaseTimeoutMs: Long): Builder = apply { this.releaseTimeoutMs = releaseTimeoutMs }
        fun setDetachSurfaceTimeoutMs(timeoutMs: Long): Builder = apply { detachSurfaceTimeoutMs = timeoutMs }
        fun setVideoChangeFrameRateStrategy(strategy: Int): Builder = apply { frameRateStrategy = strategy }
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean): Builder = apply {
            this.audioAttributes = audioAttributes
            this.handleAudioFocus = handleAudioFocus
        }
        fun setHandleAudioBecomingNoisy(handle: Boolean): Builder = apply { handleAudioBecomingNoisy = handle }
        fun build(): ExoPlayer = ExoPlayer(this)
    }

    private val handler = Handler(b.looper ?: Looper.myLooper() ?: Looper.getMainLooper())
    private val loadControl = b.loadControl
    private val releaseTimeoutMs = b.releaseTimeoutMs
    private val selector = b.trackSelector ?: DefaultTrackSelector(b.context)
    private val listeners = ArrayList<Player.Listener>()
    private val analytics = ArrayList<AnalyticsListener>()
    private val renderers = b.renderersFactory.createRenderers(handler, object : AudioRendererEventListener {})
    private val loader: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "StandInLoader").apply { isDaemon = true } }

    private var source: MediaSource? = null
    private var hls: HlsMediaSource.Info? = null
    private var window: Timeline.Window? = null
    private var groups: List<TrackGroup> = emptyList()
    private var state = Player.STATE_IDLE
    private var pwr = false
    private var playing = false
    private var posMs = 0L
    private var posAtMs = 0L
    private var playedMs = 0L
    private var pendingStartMs: Long? = null
    private var errorCount = 0
    @Volatile private var generation = 0
    private var reloading = false
    private var decodersInitialized = false
    private var released = false
    private var output: Any? = null
    private var counters: DecoderCounters? = null
    private var subtitleUri: Uri? = null
    private var subtitleCues: List<HlsMediaSource.VttCue> = emptyList()
    private var shownCues: List<String> = emptyList()
    private var pending: Runnable? = null

    /**
     * Only stored: no output depends on it, it is not clamped to 0–1, and no listener hears of it.
     * Media3 clamps the value and reports onVolumeChanged.
     */
    var volume = 1f
    var seekParameters: SeekParameters = SeekParameters.DEFAULT
    var currentTimeline: Timeline = Timeline.EMPTY
        private set
    var currentTracks: Tracks = Tracks.EMPTY
        private set
    val playbackState: Int get() = state
    val isPlaying: Boolean get() = playing
    /**
     * Always NONE here. Media3 can report a reason such as a transient loss of audio focus.
     */
    val playbackSuppressionReason: Int get() = Player.PLAYBACK_SUPPRESSION_REASON_NONE
    val currentMediaItemIndex: Int get() = 0
    val isCurrentMediaItemSeekable: Boolean get() = window?.isSeekable ?: false
    val videoDecoderCounters: DecoderCounters? get() = counters

    init {
        selector.onInvalidated = { if (!released) selectTracks() }
    }

    var trackSelectionParameters: TrackSelectionParameters
        get() = selector.parameters
        set(value) = selector.setParameters(value)

    var playWhenReady: Boolean
        get() = pwr
        set(value) {
            if (released || pwr == value) return
            pwr = value
            val changed = refreshPlaying()
            each { it.onPlayWhenReadyChanged(value, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) }
            if (changed) each { it.onIsPlayingChanged(playing) }
        }

    var playbackParameters: PlaybackParameters = PlaybackParameters.DEFAULT
        set(value) {
            syncPosition()
            field = value
            // Listeners hear of every assignment, even one equal to the current parameters. Media3
            // skips such a change.
            each { it.onPlaybackParametersChanged(value) }
        }

    fun play() { playWhenReady = true }
    fun pause() { playWhenReady = false }

    fun addListener(listener: Player.Listener) { listeners.add(listener) }
    fun removeListener(listener: Player.Listener) { listeners.remove(listener) }
    fun addAnalyticsListener(listener: AnalyticsListener) { analytics.add(listener) }
    fun removeAnalyticsListener(listener: AnalyticsListener) { analytics.remove(listener) }

    fun setVideoSurface(surface: Surface?) { output = surface }
    override fun setVideoSurfaceView(surfaceView: SurfaceView?) { output = surfaceView }
    override fun clearVideoSurfaceView(surfaceView: SurfaceView?) { if (output === surfaceView) output = null }

    // ---- position clock ----

    private fun now() = SystemClock.elapsedRealtime()

    private fun limitMs(): Long = window?.takeIf { it.durationUs != C.TIME_UNSET }?.durationMs ?: Long.MAX_VALUE

    val currentPosition: Long
        get() = if (!playing) posMs else minOf(posMs + ((now() - posAtMs) * playbackParameters.speed).toLong(), limitMs())

    override val duration: Long
        get() = window?.takeIf { it.durationUs != C.TIME_UNSET }?.durationMs ?: C.TIME_UNSET

    /**
     * A made-up figure: HLS counts as buffered maxBufferMs ahead, capped at the duration, and
     * progressive as not buffered at all. Media3 reports what was really loaded.
     */
    val bufferedPosition: Long
        get() = if (hls != null) minOf(limitMs(), currentPosition + loadControl.maxBufferMs) else currentPosition

    val totalBufferedDuration: Long get() = (bufferedPosition - currentPosition).coerceAtLeast(0)

    private fun syncPosition() {
        val t = now()
        if (playing) {
            posMs = minOf(posMs + ((t - posAtMs) * playbackParameters.speed).toLong(), limitMs())
            playedMs += t - posAtMs
        }
        posAtMs = t
    }

    /** While playing: a VOD window ends at its duration, a live one reloads at its end; cues follow. */
    private val tick = object : Runnable {
        override fun run() {
            if (!playing) return
            syncPosition()
            val w = window
            if (w != null && w.durationUs != C.TIME_UNSET && posMs >= w.durationMs) {
                if (w.isDynamic) {
                    setState(Player.STATE_BUFFERING)
                    reload()
                } else {
                    setState(Player.STATE_ENDED)
                }
            }
            updateCues()
            if (playing) handler.postDelayed(this, TICK_MS)
        }
    }

    /** Brings isPlaying up to date before the listeners hear of the change that moved it. */
    private fun refreshPlaying(): Boolean {
        val now = pwr && state == Player.STATE_READY
        if (now == playing) return false
        syncPosition()
        playing = now
        handler.removeCallbacks(tick)
        if (now) handler.postDelayed(tick, TICK_MS)
        return true
    }

    private fun setState(s: Int) {
        if (state == s) return
        state = s
        val changed = refreshPlaying()
        each { it.onPlaybackStateChanged(s) }
        if (changed) each { it.onIsPlayingChanged(playing) }
    }

    private inline fun each(block: (Player.Listener) -> Unit) {
        for (l in listeners.toList()) block(l)
    }

    // ---- playlist ----

    fun setMediaSource(mediaSource: MediaSource) = setMediaSource(mediaSource, true)

    fun setMediaSource(mediaSource: MediaSource, startPositionMs: Long) {
        setMediaSource(mediaSource, true)
        pendingStartMs = startPositionMs
        posMs = startPositionMs
    }

    fun setMediaSource(mediaSource: MediaSource, resetPosition: Boolean) {
        if (released) return
        cancelLoads()
        source = mediaSource
        // The position is always reset to 0 and the pending start is dropped, whatever
        // resetPosition says. Media3 keeps the current position when it is false.
        clearSourceState()
        pendingStartMs = null
        if (state != Player.STATE_IDLE) {
            setState(Player.STATE_BUFFERING)
            startLoading()
        }
    }

    fun prepare() {
        if (released || state != Player.STATE_IDLE) return
        if (source == null) {
            setState(Player.STATE_ENDED)
            return
        }
        setState(Player.STATE_BUFFERING)
        startLoading()
    }

    fun stop() {
        if (released) return
        cancelLoads()
        syncPosition()
        setState(Player.STATE_IDLE)
    }

    fun clearMediaItems() {
        if (released) return
        cancelLoads()
        source = null
        clearSourceState()
        if (state != Player.STATE_IDLE) setState(Player.STATE_ENDED)
    }

    /** Cancels loads and waits for the loader thread up to the release timeout. */
    fun release() {
        if (released) return
        cancelLoads()
        syncPosition()
        playing = false
        loader.shutdownNow()
        val finished = try { loader.awaitTermination(releaseTimeoutMs, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { false }
        if (!finished) {
            val e = PlaybackException("Player release timed out.", TimeoutException(), PlaybackException.ERROR_CODE_TIMEOUT)
            each { it.onPlayerError(e) }
        }
        released = true
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        analytics.clear()
    }

    private fun clearSourceState() {
        hls = null
        window = null
        groups = emptyList()
        posMs = 0
        posAtMs = now()
        decodersInitialized = false
        subtitleUri = null
        subtitleCues = emptyList()
        updateCues()
        if (!currentTimeline.isEmpty) {
            currentTimeline = Timeline.EMPTY
            each { it.onTimelineChanged(Timeline.EMPTY, Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) }
        }
        if (!currentTracks.isEmpty) {
            currentTracks = Tracks.EMPTY
            each { it.onTracksChanged(Tracks.EMPTY) }
        }
    }

    private fun cancelLoads() {
        generation++
        reloading = false
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        handler.removeCallbacks(seekDone)
    }

    // ---- seeking ----

    fun seekTo(positionMs: Long) {
        if (released) return
        val w = window
        if (w == null) {
            pendingStartMs = positionMs
            posMs = positionMs
            return
        }
        if (!w.isSeekable) return
        val target = seekParameters.resolve(positionMs.coerceIn(0, limitMs()), syncPointsMs())
        moveTo(target)
    }

    fun seekToDefaultPosition() {
        if (released) return
        val w = window
        if (w == null) pendingStartMs = null else moveTo(w.defaultPositionMs)
    }

    private fun syncPointsMs(): List<Long> {
        val segments = hls?.media?.segmentsMs ?: return emptyList()
        return segments.runningFold(0L) { acc, d -> acc + d }.dropLast(1)
    }

    private val seekDone = Runnable { setState(Player.STATE_READY) }

    private fun moveTo(targetMs: Long) {
        val old = currentPosition
        posMs = targetMs
        posAtMs = now()
        each { it.onPositionDiscontinuity(Player.PositionInfo(old), Player.PositionInfo(targetMs), Player.DISCONTINUITY_REASON_SEEK) }
        updateCues()
        if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
            setState(Player.STATE_BUFFERING)
            // The seek's BUFFERING lasts a fixed SEEK_BUFFERING_MS. In Media3 it lasts until data
            // for the new position has loaded.
            handler.postDelayed(seekDone, SEEK_BUFFERING_MS)
        }
    }

    // ---- loading ----

    /** A data source of the current source with the bandwidth meter attached. */
    private fun dataSourceOf(create: () -> DataSource): () -> DataSource = {
        create().also { it.addTransferListener(bandwidthMeter) }
    }

    /**
     * Reports each finished transfer on its own: its time, its bytes, and bytes×8000/ms as the
     * bitrate. Media3's meter gives an estimate smoothed over many transfers.
     */
    private val bandwidthMeter = object : TransferListener {
        private var startNs = 0L
        private var bytes = 0L
        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
            startNs = System.nanoTime()
            bytes = 0
        }
        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            bytes += bytesTransferred
        }
        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
            val ms = ((System.nanoTime() - startNs) / 1_000_000).coerceAtLeast(1)
            val total = bytes
            handler.post {
                val et = AnalyticsListener.EventTime(now())
                for (a in analytics.toList()) a.onBandwidthEstimate(et, ms.toInt(), total, total * 8000 / ms)
            }
        }
    }

    /** Runs [work] on the loader thread and hands its outcome to [done] on the looper, unless cancelled since. */
    private fun <T> submit(work: () -> T, done: (T) -> Unit, failed: (Throwable) -> Unit) {
        val gen = generation
        try {
            loader.execute {
                val outcome = runCatching(work)
                handler.post {
                    if (gen != generation || released) return@post
                    outcome.fold(done, failed)
                }
            }
        } catch (_: Throwable) {
            // loader already shut down by release
        }
    }

    private fun startLoading() {
        errorCount = 0
        decodersInitialized = false
        when (val s = source) {
            is HlsMediaSource -> loadHls(s)
            is ProgressiveMediaSource -> loadProgressive(s, 0L)
        }
    }

    private fun retryOrFail(e: Throwable, policy: DefaultLoadErrorHandlingPolicy, retry: () -> Unit) {
        errorCount++
        val delayMs = policy.retryDelayMs(e, errorCount)
        if (delayMs == C.TIME_UNSET || errorCount > policy.minimumLoadableRetryCount) {
            fail(e)
            return
        }
        val r = Runnable { pending = null; retry() }
        pending = r
        handler.postDelayed(r, delayMs)
    }

    private fun loadHls(s: HlsMediaSource) {
        submit({ s.load(dataSourceOf(s::createDataSource)) }, { info ->
            errorCount = 0
            hls = info
            val media = info.media
            val durationMs = media.segmentsMs.sum()
            val w = hlsWindow(durationMs, media)
            posMs = (pendingStartMs ?: w.defaultPositionMs).coerceIn(0, durationMs)
            posAtMs = now()
            pendingStartMs = null
            publishWindow(w, Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED)
            groups = info.groups
            selectTracks()
            becomeReady()
        }, { e -> retryOrFail(e, s.policy) { loadHls(s) } })
    }

    /** Seekable; a live one (no EXT-X-ENDLIST) is dynamic and starts three target durations before its end. */
    private fun hlsWindow(durationMs: Long, media: HlsMediaSource.MediaPlaylist) = Timeline.Window().apply {
        durationUs = durationMs * 1000
        isSeekable = true
        isDynamic = !media.endList
        defaultPositionMs = if (media.endList) 0 else maxOf(0, durationMs - 3 * media.targetDurationMs)
    }

    /** A live window's playlist is read again; new segments extend the window, else it waits there. */
    private fun reload() {
        val s = source as? HlsMediaSource ?: return
        val info = hls ?: return
        if (reloading) return
        reloading = true
        submit({ s.reload(info, dataSourceOf(s::createDataSource)) }, { media ->
            reloading = false
            errorCount = 0
            val old = info.media
            val added = media.segmentsMs.takeLast((media.lastSequence - old.lastSequence).toInt().coerceIn(0, media.segmentsMs.size))
            hls = HlsMediaSource.Info(info.mediaUri, media, info.groups, info.subtitleUris)
            val w = window ?: return@submit
            if (added.isNotEmpty() || media.endList != old.endList) {
                publishWindow(hlsWindow(w.durationMs + added.sum(), media), Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE)
                if (state == Player.STATE_BUFFERING) setState(Player.STATE_READY)
            } else if (state == Player.STATE_BUFFERING) {
                val r = Runnable { pending = null; reload() }
                pending = r
                handler.postDelayed(r, media.targetDurationMs.coerceAtLeast(1000))
            }
        }, { e ->
            reloading = false
            retryOrFail(e, s.policy) { reload() }
        })
    }

    /** Reads from [startByte] to the end; READY once the first bytes arrived; a failed read resumes where it stopped. */
    private fun loadProgressive(s: ProgressiveMediaSource, startByte: Long) {
        var reached = startByte
        val gen = generation
        submit({
            s.load(startByte, dataSourceOf(s::createDataSource), { gen != generation }, {
                handler.post { if (gen == generation && !released && window == null) onProgressiveStarted() }
            }, { reached = it })
        }, { }, { e -> retryOrFail(e, s.policy) { loadProgressive(s, reached) } })
    }

    private fun onProgressiveStarted() {
        val w = Timeline.Window()
        publishWindow(w, Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED)
        posMs = 0
        posAtMs = now()
        pendingStartMs = null
        becomeReady()
    }

    private fun publishWindow(w: Timeline.Window, reason: Int) {
        syncPosition()
        window = w
        currentTimeline = Timeline(listOf(w))
        each { it.onTimelineChanged(currentTimeline, reason) }
    }

    /** The player is IDLE when its listeners hear of the error; one that prepares again there stays prepared. */
    private fun fail(e: Throwable) {
        cancelLoads()
        syncPosition()
        val was = state
        state = Player.STATE_IDLE
        val changed = refreshPlaying()
        val error = PlaybackException(e.message ?: e.javaClass.simpleName, e, errorCodeOf(e))
        each { it.onPlayerError(error) }
        if (state == Player.STATE_IDLE && was != Player.STATE_IDLE) each { it.onPlaybackStateChanged(Player.STATE_IDLE) }
        if (changed && !playing) each { it.onIsPlayingChanged(false) }
    }

    private fun errorCodeOf(e: Throwable): Int = when (e) {
        is DataSourceException -> e.reason
        is DecoderInitException -> PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
        is ParserException -> PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
        is ConnectException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        is SocketTimeoutException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        else -> PlaybackException.ERROR_CODE_IO_UNSPECIFIED
    }

    // ---- tracks, decoders, subtitles ----

    private fun selectTracks() {
        if (groups.isEmpty()) return
        val tracks = selector.selectTracks(groups, renderers)
        if (!sameSelection(tracks, currentTracks)) {
            currentTracks = tracks
            each { it.onTracksChanged(tracks) }
        }
        val text = selectedFormat(C.TRACK_TYPE_TEXT)
        val uri = text?.let { hls?.subtitleUris?.get(it) }
        if (uri != subtitleUri) {
            subtitleUri = uri
            subtitleCues = emptyList()
            val s = source as? HlsMediaSource
            if (uri != null && s != null) {
                submit({ s.loadCues(uri, dataSourceOf(s::createDataSource)) }, { if (subtitleUri == uri) { subtitleCues = it; updateCues() } }, { })
            }
        }
        updateCues()
    }

    private fun sameSelection(a: Tracks, b: Tracks): Boolean =
        a.groups.size == b.groups.size && a.groups.indices.all { g ->
            a.groups[g].mediaTrackGroup === b.groups[g].mediaTrackGroup &&
                (0 until a.groups[g].length).all { a.groups[g].isTrackSelected(it) == b.groups[g].isTrackSelected(it) }
        }

    private fun selectedFormat(type: Int): Format? {
        for (g in currentTracks.groups) {
            if (g.type != type) continue
            for (i in 0 until g.length) if (g.isTrackSelected(i)) return g.getTrackFormat(i)
        }
        return null
    }

    /** First READY of a prepare opens the decoders: video first (none listed is an error), then audio. */
    private fun becomeReady() {
        if (!decodersInitialized) {
            decodersInitialized = true
            val et = AnalyticsListener.EventTime(now())
            val video = selectedFormat(C.TRACK_TYPE_VIDEO)
            if (video != null) {
                val name = renderers.first { it.trackType == C.TRACK_TYPE_VIDEO }.decoderName(video)
                if (name == null) {
                    fail(DecoderInitException(video.sampleMimeType))
                    return
                }
                val c = counters ?: DecoderCounters { it.renderedOutputBufferCount = renderedFrames() }.also { counters = it }
                c.decoderInitCount++
                for (a in analytics.toList()) a.onVideoDecoderInitialized(et, name, et.realtimeMs, 0)
                // Size and first frame are reported at once, from the selected format, whenever a
                // surface or view is set. Media3 reports them from decoded output.
                if (output != null) {
                    each { it.onVideoSizeChanged(VideoSize(video.width, video.height)) }
                    each { it.onRenderedFirstFrame() }
                }
            }
            val audio = selectedFormat(C.TRACK_TYPE_AUDIO)
            if (audio != null) {
                val r = renderers.firstOrNull { it.trackType == C.TRACK_TYPE_AUDIO && it.supportsFormat(audio) == C.FORMAT_HANDLED }
                r?.decoderName(audio)?.let { name -> for (a in analytics.toList()) a.onAudioDecoderInitialized(et, name, et.realtimeMs, 0) }
            }
        }
        setState(Player.STATE_READY)
    }

    /**
     * The frame count is derived from play time × frame rate: 4 000 ms played at 25 fps gives 100,
     * and a format without a frame rate gives 0. Media3 counts the frames it actually rendered.
     */
    private fun renderedFrames(): Int {
        syncPosition()
        val fps = selectedFormat(C.TRACK_TYPE_VIDEO)?.frameRate ?: 0f
        return if (fps > 0) (playedMs * fps / 1000).toInt() else 0
    }

    private fun updateCues() {
        val textOn = C.TRACK_TYPE_TEXT !in selector.parameters.disabledTrackTypes && selectedFormat(C.TRACK_TYPE_TEXT) != null
        val pos = currentPosition
        val active = if (textOn) subtitleCues.filter { pos >= it.startMs && pos < it.endMs }.map { it.text } else emptyList()
        if (active == shownCues) return
        shownCues = active
        val group = CueGroup(active.map { Cue(it) }, pos * 1000)
        each { it.onCues(group) }
    }

    private class DecoderInitException(mime: String?) : Exception("no decoder for $mime")

    private companion object {
        const val TICK_MS = 100L
        const val SEEK_BUFFERING_MS = 100L
    }
}
