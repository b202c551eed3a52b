/*
 * Wraps one ExoPlayer that renders to a Flutter texture, drives it from the main thread, and turns
 * player, analytics and timer callbacks into flat event maps passed to Host.emit. start builds the
 * player. Each open builds the new media source first, then stops or rebuilds the previous player,
 * resets per-open state and prepares. teardown releases the player once, guarded by the disposing
 * flag. Every event is stamped with the session id and an elapsed-realtime time, and usually the
 * current openId, so receivers can drop events from older opens. In VOD mode an extra listener, a
 * position ticker, a cue throttle and seek, speed and track calls are active; live mode leaves
 * them off and disables text tracks.
 */
package app.pelnorel.tv.media3

import android.app.Activity
import android.content.Context
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.SurfaceView
import android.view.WindowManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.MediaSource
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One Media3 playback session. All player interaction happens on the main thread
 * (the player is built on the main looper).
 */
class Media3Session(
    val id: Int,
    private val activity: Activity,
    private val cfg: Media3Builders.SessionConfig,
    val entry: TextureRegistry.SurfaceTextureEntry,
    val surface: Surface,
    private val host: Host,
) {
    /** All callbacks run on main. */
    interface Host {
        /**
         * Receives every event map built by send. force is true only for sends that must go out
         * after disposing began, such as the teardown event from rebuildPlayer.
         */
        fun emit(session: Media3Session, event: Map<String, Any?>, force: Boolean = false)
    }

    /**
     * Runs the stats ticker, the position ticker, the cue flush and the posted source callbacks on
     * the main looper, which is also the player's looper.
     */
    private val main = Handler(Looper.getMainLooper())
    private val appContext: Context = activity.applicationContext
    /**
     * Null before start, after teardown, and during a rebuild; every use goes through safe calls
     * or returns early.
     */
    private var player: ExoPlayer? = null
    /**
     * True from a successful open until stop, teardown or rebuild. While it is false, both tickers
     * and sendPosition do no work.
     */
    private var hasSource = false
    /**
     * Set once by teardown through compareAndSet, so a second teardown returns early. Once it is
     * set, send drops every event that is not forced.
     */
    private val disposing = AtomicBoolean(false)
    /** Current instance was used at least once -> next rebuild-per-open gets a fresh one. */
    private var playerUsed = false
    /**
     * open sets this to the caller's id. Events carry it, and the source callbacks compare their
     * captured id against it to drop reports from an earlier open.
     */
    @Volatile
    var openId = 0
        private set
    /**
     * Elapsed-realtime stamp of the latest open, used to compute sinceOpenMs on the first rendered
     * frame.
     */
    private var openedAtMs = 0L
    /**
     * Held outside the player so buildPlayer can apply the same level to a rebuilt instance; open
     * resets it to 0 or 1 according to muted.
     */
    private var volume = 1.0f
    /**
     * True only when this session added FLAG_KEEP_SCREEN_ON itself, so clearKeepScreenOn never
     * removes a flag that was already set before.
     */
    private var keepScreenSet = false

    val isDisposing: Boolean get() = disposing.get()

    // stats
    private var droppedAccum = 0
    /**
     * Counts runs of the stats ticker; every fifth run also refreshes the heap figures.
     */
    private var statsTick = 0
    /**
     * Last bitrate estimate from analytics, reported unchanged in stats; it stays 0 until the
     * first estimate arrives.
     */
    private var lastBandwidthBps = 0L
    /**
     * -1 means the heap has not been sampled yet, which forces a heap read on the next stats
     * build.
     */
    private var heapJavaMb = -1
    private var heapNativeMb = -1

    // ===== VOD state =====
    private val vodCfg: Media3VodBuilders.VodConfig? = cfg.vod.takeIf { cfg.mode == Media3Builders.MODE_VOD }
    val isVod: Boolean get() = vodCfg != null
    /**
     * When set, buildPlayer renders into this view instead of the texture surface.
     */
    private var surfaceView: SurfaceView? = null
    private val endedLatch = EndedLatch()
    /**
     * Set by seekTo and cleared at the next READY, so buffering caused by a seek is not counted as
     * a rebuffer.
     */
    private var seekInFlight = false
    /**
     * Becomes true at the first READY after an open; any buffering before that is initial loading,
     * not a rebuffer.
     */
    private var wasReady = false
    private var rebuffers = 0
    private var rebufferMs = 0L
    /**
     * 0 means no rebuffer is in progress; otherwise it holds the elapsed-realtime start of the
     * current rebuffer.
     */
    private var rebufferStartMs = 0L
    /**
     * Long.MIN_VALUE never equals a real duration or -1, so the first non-empty timeline always
     * produces a timeline event.
     */
    private var lastDurationMs = Long.MIN_VALUE
    private var lastSeekable = false
    private var lastDynamic = false
    /**
     * Latest reason from onPlayWhenReadyChanged, included in VOD state events.
     */
    private var lastPwReason = Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
    /**
     * Incremented for each non-empty VOD tracks event and never reset per open. Track-selection
     * calls pass the revision they saw, and get STALE_TRACKS once it has moved on.
     */
    private var tracksRev = 0
    /**
     * Latest VOD tracks payload, returned by tracksSnapshot; null after an open until tracks
     * arrive.
     */
    private var lastTracks: Map<String, Any?>? = null

    private val playerListener = object : Player.Listener {
        // Live and VOD sessions both report state changes here; sendState adds extra fields for
        // VOD.
        override fun onPlaybackStateChanged(playbackState: Int) = sendState()

        override fun onIsPlayingChanged(isPlaying: Boolean) = sendState()

        override fun onRenderedFirstFrame() {
            // Clamped into Int range; for example, a first frame 2500 ms after open gives
            // sinceOpenMs 2500.
            val sinceOpen = (SystemClock.elapsedRealtime() - openedAtMs).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
            send("firstFrame", true, "sinceOpenMs" to sinceOpen)
            Log.i(
                TAG,
                "firstFrame sid=$id oid=$openId sinceOpenMs=$sinceOpen",
            )
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Sizes with a zero dimension are skipped, so no videoSize event reports a 0 width or
            // height.
            if (videoSize.width > 0 && videoSize.height > 0) {
                send(
                    "videoSize", true,
                    "width" to videoSize.width,
                    "height" to videoSize.height,
                    "par" to videoSize.pixelWidthHeightRatio.toDouble(),
                    "rotation" to videoSize.unappliedRotationDegrees,
                )
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            // VOD uses a richer payload with revision numbers, so the live listing below is
            // skipped.
            if (isVod) {
                sendVodTracks(tracks)
                return
            }
            val video = mutableListOf<Map<String, Any?>>()
            val audio = mutableListOf<Map<String, Any?>>()
            for (group in tracks.groups) {
                val type = group.type
                // Live sessions report only video and audio; text and other track types are
                // dropped.
                if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO) continue
                for (i in 0 until group.length) {
                    val f = group.getTrackFormat(i)
                    if (type == C.TRACK_TYPE_VIDEO) {
                        video.add(
                            mapOf(
                                "width" to f.width,
                                "height" to f.height,
                                "bitrate" to f.bitrate,
                                "frameRate" to f.frameRate.toDouble(),
                                "mime" to f.sampleMimeType,
                                "codecs" to f.codecs,
                                "selected" to group.isTrackSelected(i),
                                "supported" to group.isTrackSupported(i),
                            ),
                        )
                    } else {
                        audio.add(
                            mapOf(
                                "language" to f.language,
                                "channels" to f.channelCount,
                                "sampleRate" to f.sampleRate,
                                "bitrate" to f.bitrate,
                                "mime" to f.sampleMimeType,
                                "codecs" to f.codecs,
                                "selected" to group.isTrackSelected(i),
                                "supported" to group.isTrackSupported(i),
                            ),
                        )
                    }
                }
            }
            send("tracks", true, "video" to video, "audio" to audio)
        }

        override fun onPlayerError(error: PlaybackException) {
            // Media3Builders classifies the error and summarises its cause, and both results go
            // into a single error event.
            val info = Media3Builders.classifyError(error)
            val detail = Media3Builders.describeCause(error)
            val extra = mutableListOf<Pair<String, Any?>>(
                "code" to info.code,
                "codeName" to info.codeName,
                "category" to info.category,
                "httpStatus" to info.httpStatus,
                "message" to info.codeName,
                "detail" to detail,
            )
            // A VOD error also reports the playback position at the time of failure, clamped to at
            // least 0.
            if (isVod) extra.add("positionMs" to (player?.currentPosition ?: 0L).coerceAtLeast(0L))
            send("error", true, *extra.toTypedArray())
            Log.w(
                TAG,
                "error sid=$id oid=$openId code=${info.code} cat=${info.category} http=${info.httpStatus} cause=$detail",
            )
        }
    }

    private val analyticsListener = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) = sendDecoder("video", decoderName, initializationDurationMs)

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) = sendDecoder("audio", decoderName, initializationDurationMs)

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long,
        ) {
            // Accumulated for stats as a fallback total; statsFields replaces it with the decoder
            // counters' total when those exist.
            droppedAccum += droppedFrames
            send(
                "dropped", true,
                "count" to droppedFrames,
                "elapsedMs" to elapsedMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
            )
        }

        override fun onBandwidthEstimate(
            eventTime: AnalyticsListener.EventTime,
            totalLoadTimeMs: Int,
            totalBytesLoaded: Long,
            bitrateEstimate: Long,
        ) {
            lastBandwidthBps = bitrateEstimate
        }

        override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
            Log.w(TAG, "videoCodecError sid=$id ${Media3Builders.describeCause(videoCodecError)}")
        }
    }

    private val ticker = object : Runnable {
        override fun run() {
            // The ticker stops rescheduling itself once the session is disposing or has no source;
            // startTicker arms it again.
            if (disposing.get() || !hasSource) return
            statsTick++
            val withMem = heapJavaMb < 0 || statsTick % 5 == 0 // memory every 5th tick unless not yet read
            send("stats", true, *statsFields(withMem))
            // Re-posts itself every second while it is active.
            main.postDelayed(this, 1000)
        }
    }

    /**
     * Must be called once on main before open. A live session with keepScreenOn holds the screen
     * flag from this point on.
     */
    fun start() {
        requireMain()
        player = buildPlayer()
        if (cfg.keepScreenOn && !isVod) setKeepScreenOn() // VOD keeps it while actually playing only
    }

    /**
     * Creates an ExoPlayer on the main looper from cfg, attaches the current surface and the
     * listeners, and for VOD applies track preferences and seek parameters.
     */
    private fun buildPlayer(): ExoPlayer {
        val factory = Media3Builders.buildRenderersFactory(
            appContext, cfg.videoSelector, cfg.asyncQueueing,
        )
        val built = ExoPlayer.Builder(appContext, factory)
            .setLoadControl(Media3Builders.buildLoadControl(cfg.loadControl))
            .setLooper(Looper.getMainLooper())
            .setReleaseTimeoutMs(cfg.releaseTimeoutMs)
            .setDetachSurfaceTimeoutMs(cfg.detachSurfaceTimeoutMs)
            // Never let ExoPlayer request display frame-rate switches.
            .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
            .setAudioAttributes(
                // VOD may handle audio focus (per config); live sessions never do.
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                vodCfg?.handleAudioFocus ?: false,
            )
            .setHandleAudioBecomingNoisy(false)
            .build()
        // If any setup step after build throws, the new player is released before the error is
        // rethrown, so a failed configuration leaves no engine behind.
        try {
            if (vodCfg == null) {
                // Live: the text track type stays disabled.
                built.trackSelectionParameters = built.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            } else {
                // Text stays enabled unless the VOD text mode is TEXT_OFF. Empty language lists
                // leave ExoPlayer's default preferences in place.
                val params = built.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, vodCfg.textMode == Media3VodBuilders.TEXT_OFF)
                if (vodCfg.preferredAudioLangs.isNotEmpty()) {
                    params.setPreferredAudioLanguages(*vodCfg.preferredAudioLangs.toTypedArray())
                }
                if (vodCfg.preferredTextLangs.isNotEmpty()) {
                    params.setPreferredTextLanguages(*vodCfg.preferredTextLangs.toTypedArray())
                }
                built.trackSelectionParameters = params.build()
                built.seekParameters = Media3VodBuilders.seekParameters(vodCfg.seekMode)
            }
            // Reapplies the session volume so a rebuilt player keeps the mute state.
            built.volume = volume
            val sv = surfaceView
            // A SurfaceView that was attached earlier takes precedence over the texture surface.
            if (sv != null) built.setVideoSurfaceView(sv) else built.setVideoSurface(surface)
            built.addListener(playerListener)
            if (vodCfg != null) built.addListener(vodListener)
            built.addAnalyticsListener(analyticsListener)
        } catch (t: Throwable) {
            // Release the half-configured player so it does not leak.
            runCatching { built.release() }
            throw t
        }
        // A fresh instance counts as unused until open prepares a source on it.
        playerUsed = false
        return built
    }

    /**
     * Starts a new playback under newOpenId. The order is: validate the mode, build the source,
     * cancel the old playback, update state, then prepare. A throw while building the source
     * leaves the current playback and openId unchanged.
     */
    fun open(
        newOpenId: Int,
        url: String,
        userAgent: String?,
        headers: Map<String, String>,
        mediaType: String,
        muted: Boolean,
        vodOpen: Media3VodBuilders.VodOpen? = null,
    ) {
        requireMain()
        if (disposing.get()) throw IllegalStateException("disposed")
        // A VOD session requires vodOpen, and a live session must not receive one; either mismatch
        // throws MODE_MISMATCH.
        if (isVod != (vodOpen != null)) {
            throw Media3VodBuilders.VodApiException("MODE_MISMATCH")
        }
        // Build the source first so a failure here leaves the current playback untouched.
        val source = if (vodOpen != null) {
            buildVodSource(newOpenId, url, userAgent, headers, mediaType, vodOpen)
        } else {
            Media3Builders.buildMediaSource(
                url, mediaType, Media3Builders.buildDataSourceFactory(userAgent, headers),
            )
        }

        // ---- cancel previous ----
        stopTicker()
        // With rebuildPlayerPerOpen, a player that has already played is torn down and replaced.
        // Otherwise an active source is only stopped and cleared on the same instance.
        if (cfg.rebuildPlayerPerOpen && player != null && playerUsed) {
            rebuildPlayer()
        } else if (hasSource) {
            player?.let {
                it.stop()
                it.clearMediaItems()
            }
        }
        // Builds a player if none exists, for example when buildPlayer threw during an earlier
        // rebuild.
        val p = player ?: buildPlayer().also { player = it }

        // From here on, every event carries the new id, including the opening event below.
        openId = newOpenId
        openedAtMs = SystemClock.elapsedRealtime()
        droppedAccum = 0
        // Also clears the audio and text overrides on p, which was chosen just above.
        if (vodOpen != null) resetVodOpenState()
        // Mute is decided for each open; setVolume can change it afterwards.
        volume = if (muted) 0f else 1f
        send("opening", true, "url2" to Media3Builders.urlToken(url), "hls" to (mediaType == Media3Builders.MEDIA_TYPE_HLS))
        Log.i(
            TAG,
            "open sid=$id oid=$newOpenId url2=${Media3Builders.urlToken(url)} " +
                "hls=${mediaType == Media3Builders.MEDIA_TYPE_HLS} muted=$muted",
        )
        p.volume = volume
        // Only a positive start position is passed; 0 or a negative value starts from the default
        // position.
        if (vodOpen != null && vodOpen.startPositionMs > 0) {
            p.setMediaSource(source, vodOpen.startPositionMs)
        } else {
            p.setMediaSource(source)
        }
        p.prepare()
        // Live playback always starts immediately; VOD follows the value in the open request.
        p.playWhenReady = vodOpen?.playWhenReady ?: true
        hasSource = true
        playerUsed = true
        startTicker()
        // Evaluated after prepare, so the buffering phase while connecting already keeps the
        // screen awake.
        if (vodOpen != null) updateKeepScreenOn() // connecting should keep the screen awake too
    }

    /**
     * Builds the VOD source on an HTTP factory that uses the VOD timeouts, with the content-type
     * guard requested only for progressive media. Both report callbacks post to main and emit only
     * while the session is alive and still on the open they were built for.
     */
    private fun buildVodSource(
        oid: Int,
        url: String,
        userAgent: String?,
        headers: Map<String, String>,
        mediaType: String,
        vodOpen: Media3VodBuilders.VodOpen,
    ): MediaSource {
        // Shadows the constructor cfg with the VOD config, and throws NOT_VOD outside VOD mode.
        val cfg = vodCfg ?: throw Media3VodBuilders.VodApiException("NOT_VOD")
        val factory = Media3VodBuilders.buildVodHttpFactory(
            userAgent,
            headers,
            cfg.connectTimeoutMs,
            cfg.readTimeoutMs,
            cfg.contentTypeGuard && mediaType == Media3Builders.MEDIA_TYPE_PROGRESSIVE,
        )
        return Media3VodBuilders.buildVodMediaSource(
            url,
            mediaType,
            cfg,
            vodOpen.loadRetry,
            factory,
            Media3VodBuilders.RangeState(),
            { acceptRanges, length, status, contentType, redirects ->
                main.post {
                    // oid is captured for each open, so reports from a superseded source are
                    // dropped here.
                    if (!disposing.get() && openId == oid) {
                        send(
                            "source",
                            true,
                            "acceptRanges" to acceptRanges,
                            "contentLength" to length,
                            "status" to status,
                            "redirects" to redirects,
                            "contentType" to contentType,
                        )
                    }
                }
            },
            { position, status ->
                main.post {
                    if (!disposing.get() && openId == oid) {
                        send("rangeIgnored", true, "positionBytes" to position, "status" to status)
                    }
                }
            },
        )
    }

    /** Clears per-open VOD state before the new source is set. */
    private fun resetVodOpenState() {
        // Every per-open field returns to its initial value, so rebuffer counters, timeline
        // deduplication and cue deduplication start fresh.
        lastTracks = null
        endedLatch.reset()
        // MIN_VALUE makes the next timeline event go out even when the duration matches the
        // previous open.
        lastDurationMs = Long.MIN_VALUE
        lastSeekable = false
        lastDynamic = false
        wasReady = false
        seekInFlight = false
        rebuffers = 0
        rebufferMs = 0
        rebufferStartMs = 0
        lastCue = ""
        pendingCue = null
        // A throttled cue from the previous open must not flush into this one.
        main.removeCallbacks(cueFlush)
        // Audio and text overrides refer to the old source's track groups, so they are cleared on
        // the player that is about to receive the new source.
        player?.let { p ->
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .build()
        }
    }

    /** Stop output but keep the player instance. */
    fun stop() {
        requireMain()
        stopTicker()
        // Without a player there is nothing to stop; the tickers are already cancelled in either
        // case.
        val p = player ?: return
        // Cleared before stopping, so both tickers and sendPosition go quiet right away.
        hasSource = false
        p.stop()
        p.clearMediaItems()
    }

    fun setVolume(v: Float) {
        requireMain()
        // Clamped to the range 0 to 1, so 1.4 becomes 1.0. The value is stored so a rebuilt player
        // picks it up.
        volume = v.coerceIn(0f, 1f)
        player?.volume = volume
    }

    /** Host went to the background: stop playing and notify. */
    fun onHostStopped() {
        requireMain()
        if (disposing.get()) return
        // Only clears playWhenReady; the source stays set on the player.
        player?.playWhenReady = false
        // Sent without openId because it concerns the session rather than a particular open.
        send("hostStopped", false)
    }

    /**
     * ms is how long release took. timedOut is true if a timeout error was seen, any teardown call
     * threw, or the release timeout was reached. already marks a repeated call.
     */
    class TeardownInfo(val ms: Long, val timedOut: Boolean, val already: Boolean)

    /** Final teardown on main; blocks until the engine released. */
    fun teardown(): TeardownInfo {
        requireMain()
        /**
         * Only the first call proceeds; later calls return already=true and do no work.
         */
        if (!disposing.compareAndSet(false, true)) {
            return TeardownInfo(0, false, true)
        }
        stopTicker()
        hasSource = false
        val p = player
        /**
         * Nulled before release so that anything running during release finds no player.
         */
        player = null
        if (p == null) return TeardownInfo(0, false, false)
        val (ms, timedOut) = teardownPlayer(p)
        return TeardownInfo(ms, timedOut, already = false)
    }

    /**
     * Releases p, then reports the elapsed milliseconds and whether the release counts as timed
     * out.
     */
    private fun teardownPlayer(p: ExoPlayer): Pair<Long, Boolean> {
        val watcher = ReleaseWatcher()
        // Remove our listeners so the released instance can no longer deliver events.
        runCatching { p.removeListener(playerListener) }
        runCatching { p.removeListener(vodListener) }
        runCatching { p.removeAnalyticsListener(analyticsListener) }
        // The watcher stays attached through release so it can catch a timeout error raised during
        // release.
        runCatching { p.addListener(watcher) }
        val t0 = SystemClock.elapsedRealtime()
        // Each step runs even if the previous one threw; operationError ORs the failures together.
        var operationError = runCatching { p.stop() }.isFailure
        operationError = runCatching { p.clearMediaItems() }.isFailure || operationError
        // release() blocks up to the configured release timeout.
        operationError = runCatching { p.release() }.isFailure || operationError
        val ms = SystemClock.elapsedRealtime() - t0
        // With a releaseTimeoutMs of 2000, a release that takes exactly 2000 ms is reported as
        // timed out even when no error occurred.
        val timedOut = watcher.sawTimeout || operationError || ms >= cfg.releaseTimeoutMs
        runCatching { p.removeListener(watcher) }
        Log.i(
            TAG,
            "player-teardown sid=$id ms=$ms timedOut=$timedOut saw1003=${watcher.sawTimeout} threw=$operationError",
        )
        return ms to timedOut
    }

    /** rebuildPlayerPerOpen: tear down the current instance and build a fresh one. */
    private fun rebuildPlayer() {
        // Without a player there is nothing to rebuild.
        val old = player ?: return
        player = null
        hasSource = false
        val (ms, timedOut) = teardownPlayer(old)
        // force lets this event through even while disposing, and it carries no openId.
        send("teardown", false, "ms" to ms, "timedOut" to timedOut, "phase" to "rebuild", force = true)
        // If this throws, player stays null, and the fallback in open builds a new one.
        player = buildPlayer()
    }

    fun attachSurfaceView(v: SurfaceView) {
        requireMain()
        if (disposing.get()) return
        // Remembered so that a rebuilt player also attaches to this view.
        surfaceView = v
        player?.setVideoSurfaceView(v)
        Log.i(TAG, "surfaceview-attach sid=$id")
    }

    fun detachSurfaceView(v: SurfaceView) {
        requireMain()
        // Only the view that is currently attached is detached; any other view passed in is
        // ignored.
        if (surfaceView === v) {
            surfaceView = null
            if (disposing.get()) return
            player?.setVideoSurface(surface) // swap the texture surface in BEFORE the view dies
            Log.i(TAG, "surfaceview-detach sid=$id")
        }
    }

    /** Releases the output surface and its texture entry. */
    fun releaseOutput() {
        // Each release runs independently, so a failure on the surface does not skip the texture
        // entry.
        runCatching { surface.release() }
        runCatching { entry.release() }
    }

    fun clearKeepScreenOn() {
        // Only clears the flag when this session was the one that added it.
        if (keepScreenSet) {
            keepScreenSet = false
            runCatching { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
    }

    /** VOD keeps the screen on only while playing or buffering with playWhenReady set. */
    private fun updateKeepScreenOn() {
        // Live sessions hold the flag from start onward; this method manages only VOD.
        if (!isVod || !cfg.keepScreenOn || disposing.get()) return
        val p = player ?: return
        // Buffering counts as playing only when playWhenReady is set; for example, being paused at
        // READY clears the flag.
        val playingNow = p.playWhenReady &&
            (p.playbackState == Player.STATE_READY || p.playbackState == Player.STATE_BUFFERING)
        if (playingNow) setKeepScreenOn() else clearKeepScreenOn()
    }

    private fun setKeepScreenOn() {
        runCatching {
            activity.window.apply {
                // If the window already has the flag, keepScreenSet stays false, and this session
                // will never clear it.
                if ((attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                    addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    keepScreenSet = true
                }
            }
        }
    }

    // ===== events =====

    private fun sendDecoder(kind: String, name: String, initMs: Long) {
        // Media3Builders judges from the decoder name alone whether the decoder is hardware.
        val hw = Media3Builders.isHardwareDecoderName(name)
        send(
            "decoder", true,
            "kind" to kind,
            "name" to name,
            "initMs" to initMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
            "hardware" to hw,
        )
        Log.i(TAG, "decoder sid=$id kind=$kind name=$name initMs=$initMs hw=$hw")
    }

    private fun sendState() {
        val p = player ?: return
        if (isVod) {
            send(
                "state", true,
                "state" to stateName(p.playbackState),
                "isPlaying" to p.isPlaying,
                "playWhenReady" to p.playWhenReady,
                "pwReason" to lastPwReason,
                "suppression" to p.playbackSuppressionReason,
            )
            return
        }
        send(
            "state", true,
            "state" to stateName(p.playbackState),
            "isPlaying" to p.isPlaying,
            "playWhenReady" to p.playWhenReady,
        )
    }

    /**
     * IDLE and any unrecognised value both map to idle.
     */
    private fun stateName(s: Int): String = when (s) {
        Player.STATE_BUFFERING -> "buffering"
        Player.STATE_READY -> "ready"
        Player.STATE_ENDED -> "ended"
        else -> "idle"
    }

    /** force=true sends even while the session is disposing. */
    private fun send(type: String, withOpenId: Boolean, vararg extra: Pair<String, Any?>, force: Boolean = false) {
        if (!force && disposing.get()) return
        // The capacity leaves room for the up to four header fields.
        val e = HashMap<String, Any?>(extra.size + 4)
        e["type"] = type
        e["sessionId"] = id
        e["tMs"] = SystemClock.elapsedRealtime()
        // Only hostStopped and the rebuild teardown event are sent without openId.
        if (withOpenId) e["openId"] = openId
        // Extra entries are written last, so an extra key with the same name as a header field
        // overwrites that field.
        for ((k, v) in extra) e[k] = v
        host.emit(this, e, force)
    }

    /**
     * Removing first prevents two chains of the stats ticker from running at once; both tickers
     * restart their timing from now.
     */
    private fun startTicker() {
        main.removeCallbacks(ticker)
        main.postDelayed(ticker, 1000)
        if (isVod) kickPositionTicker()
    }

    /**
     * Also drops any throttled cue, so it cannot fire after the playback has ended.
     */
    private fun stopTicker() {
        main.removeCallbacks(ticker)
        main.removeCallbacks(positionTicker)
        main.removeCallbacks(cueFlush)
        pendingCue = null
    }

    // ===== VOD media3 callbacks (listener registered in buildPlayer when isVod) =====

    private val vodListener = object : Player.Listener {
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            sendTimeline(timeline)
            sendPosition()
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Only seek-driven discontinuities produce an event; every other reason returns before
            // the position update.
            when (reason) {
                Player.DISCONTINUITY_REASON_SEEK ->
                    send(
                        "seek", true,
                        "phase" to "done",
                        "fromMs" to oldPosition.positionMs,
                        "toMs" to newPosition.positionMs,
                        "reason" to "seek",
                    )
                Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT ->
                    send(
                        "seek", true,
                        "phase" to "done",
                        "fromMs" to oldPosition.positionMs,
                        "toMs" to newPosition.positionMs,
                        "reason" to "adjust",
                    )
                else -> return
            }
            sendPosition()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Stored for sendState, which reads it when building the VOD state event.
            lastPwReason = reason
            sendState()
            updateKeepScreenOn()
            kickPositionTicker()
            sendPosition()
        }

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) = sendState()

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            send("speed", true, "speed" to playbackParameters.speed.toDouble())
        }

        // Only reschedules the position ticker, because playerListener already sends state for
        // this change.
        override fun onIsPlayingChanged(isPlaying: Boolean) = kickPositionTicker()

        override fun onCues(cueGroup: CueGroup) {
            // Media3VodBuilders joins the cue texts, and the result then goes through the
            // throttle.
            offerCue(Media3VodBuilders.cueText(cueGroup.cues.map { it.text }))
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val now = SystemClock.elapsedRealtime()
            // rebuffer = BUFFERING after the first READY; seek-buffering excluded
            if (playbackState == Player.STATE_BUFFERING && wasReady && !seekInFlight) {
                // If BUFFERING is reported again during a rebuffer that is already open, it is not
                // counted a second time.
                if (rebufferStartMs == 0L) {
                    rebuffers++
                    rebufferStartMs = now
                }
            } else if (playbackState != Player.STATE_BUFFERING && rebufferStartMs != 0L) {
                // For example, BUFFERING at 10000 followed by READY at 10750 adds 750 ms.
                rebufferMs += now - rebufferStartMs
                rebufferStartMs = 0
            }
            if (playbackState == Player.STATE_READY) {
                wasReady = true
                // READY ends any seek re-priming, so a later BUFFERING can count as a rebuffer.
                seekInFlight = false
            }
            // endedLatch decides when ENDED yields a completed event, and resetVodOpenState resets
            // it for each open.
            if (endedLatch.onState(playbackState == Player.STATE_ENDED)) {
                send("completed", true)
            }
            updateKeepScreenOn()
            kickPositionTicker()
            sendPosition()
        }
    }

    /**
     * Cue updates are throttled to at most one per 120 ms; the latest pending text wins.
     */
    private var pendingCue: String? = null
    private var lastCue = ""
    /**
     * Elapsed-realtime of the last emitted cue, used to measure the gap before the next one.
     */
    private var lastCueSentAt = 0L

    private val cueFlush = Runnable {
        // A flush with nothing pending does nothing.
        val t = pendingCue ?: return@Runnable
        pendingCue = null
        emitCue(t)
    }

    private fun offerCue(text: String) {
        if (disposing.get()) return
        // Returning to the text already shown cancels any queued change, so a brief flicker away
        // and back emits nothing.
        if (text == lastCue) {
            pendingCue = null
            main.removeCallbacks(cueFlush)
            return
        }
        // The same text that is already queued keeps its existing deadline.
        if (text == pendingCue) return
        // With a 120 ms gap and the last cue sent 50 ms ago, wait is 70 ms; if the last cue was
        // 120 ms or more ago, wait is at most 0 and the cue is emitted immediately.
        val wait = Media3VodBuilders.CUE_MIN_GAP_MS - (SystemClock.elapsedRealtime() - lastCueSentAt)
        // A newer text replaces any queued one, so the latest text wins.
        main.removeCallbacks(cueFlush)
        if (wait <= 0) {
            pendingCue = null
            emitCue(text)
        } else {
            pendingCue = text
            main.postDelayed(cueFlush, wait)
        }
    }

    private fun emitCue(t: String) {
        lastCue = t
        lastCueSentAt = SystemClock.elapsedRealtime()
        send("cues", true, "text" to t)
    }

    /** Fresh one-off stats snapshot. */
    fun statsMap(): Map<String, Any?> {
        requireMain()
        val out = HashMap<String, Any?>(20)
        out["type"] = "stats"
        out["sessionId"] = id
        out["tMs"] = SystemClock.elapsedRealtime()
        out["openId"] = openId
        // Always samples the heap, unlike the periodic ticker, which samples it only on some runs.
        for ((k, v) in statsFields(withMemory = true)) out[k] = v
        return out
    }

    /**
     * Collects stats from the player and its decoder counters. Without a player, position and
     * buffer are 0, state is idle and rendered is -1.
     */
    private fun statsFields(withMemory: Boolean): Array<Pair<String, Any?>> {
        val p = player
        var positionMs = 0L
        var bufferedMs = 0L
        var dropped = droppedAccum
        var state = "idle"
        var rendered = -1
        var droppedKf = 0
        var dropBurst = 0
        var skipped = 0
        var decoders = 0
        if (p != null) {
            positionMs = p.currentPosition
            bufferedMs = p.totalBufferedDuration
            val counters = p.videoDecoderCounters
            if (counters != null) {
                // The counters are refreshed before they are read so the totals are current.
                counters.ensureUpdated()
                // When the decoder counters exist, their total replaces the total accumulated from
                // analytics.
                dropped = counters.droppedBufferCount
                rendered = counters.renderedOutputBufferCount
                droppedKf = counters.droppedToKeyframeCount
                dropBurst = counters.maxConsecutiveDroppedBufferCount
                skipped = counters.skippedOutputBufferCount
                decoders = counters.decoderInitCount
            }
            state = stateName(p.playbackState)
        }
        // Also samples on the very first call, while heapJavaMb is still -1.
        if (withMemory || heapJavaMb < 0) {
            val rt = Runtime.getRuntime()
            // Used Java heap in whole MiB, rounded down; for example, 200 MiB total with 50 MiB
            // free gives 150.
            heapJavaMb = ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)).toInt()
            heapNativeMb = (Debug.getNativeHeapAllocatedSize() / (1024 * 1024)).toInt()
        }
        val out = mutableListOf<Pair<String, Any?>>(
            "positionMs" to positionMs,
            "bufferedAheadMs" to bufferedMs,
            "droppedTotal" to dropped,
            "bandwidthBps" to lastBandwidthBps,
            "javaHeapMb" to heapJavaMb,
            "nativeHeapMb" to heapNativeMb,
            "state" to state,
            "renderedTotal" to rendered,
            "droppedToKeyframe" to droppedKf,
            "maxConsecDropped" to dropBurst,
            "skippedTotal" to skipped,
            "decoderInits" to decoders,
        )
        if (isVod && p != null) {
            val now = SystemClock.elapsedRealtime()
            out.add("rebuffers" to rebuffers)
            // A rebuffer still in progress is counted up to now; for example, 1200 ms already
            // closed plus one rebuffer open for 300 ms reports 1500.
            out.add("rebufferMs" to rebufferMs + if (rebufferStartMs > 0) now - rebufferStartMs else 0L)
            out.add("speed" to p.playbackParameters.speed.toDouble())
            out.add("durationMs" to durationOf(p))
        }
        return out.toTypedArray()
    }

    /** Media3 reports C.TIME_UNSET when the duration is unknown: surface that as -1. */
    private fun durationOf(p: Player): Long {
        val d = p.duration
        // For example, TIME_UNSET becomes -1, while a duration of 90000 passes through unchanged.
        return if (d == C.TIME_UNSET || d < 0) -1 else d
    }

    /**
     * Attached only during teardownPlayer, it records whether release raised a timeout error.
     */
    private class ReleaseWatcher : Player.Listener {
        @Volatile
        var sawTimeout = false

        override fun onPlayerError(error: PlaybackException) {
            if (error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) sawTimeout = true
        }
    }

    // ===== VOD traits (main thread; always preceded by requireVod) =====

    private fun requireVod() {
        if (!isVod) throw Media3VodBuilders.VodApiException("NOT_VOD")
    }

    fun play() {
        requireMain()
        requireVod()
        player?.play()
    }

    fun pause() {
        requireMain()
        requireVod()
        player?.pause()
    }

    /** mode null = session default. */
    fun seekTo(positionMs: Long, mode: String?) {
        requireMain()
        requireVod()
        // Without a player, the seek is silently skipped.
        val p = player ?: return
        // Seeking a non-seekable item throws NOT_SEEKABLE instead of reaching the player.
        if (!p.isCurrentMediaItemSeekable) throw Media3VodBuilders.VodApiException("NOT_SEEKABLE")
        val dur = durationOf(p)
        // A known duration clamps both ends, so 95000 in a 90000 ms item seeks to 90000. With an
        // unknown duration, only negative targets are raised to 0.
        val target = if (dur > 0) positionMs.coerceIn(0, dur) else positionMs.coerceAtLeast(0)
        // The seek parameters stay in effect for later seeks until the next seekTo sets them; a
        // null mode falls back to the session default.
        p.seekParameters = Media3VodBuilders.seekParameters(
            if (mode == null) vodCfg?.seekMode else Media3VodBuilders.normalizeSeekMode(mode),
        )
        seekInFlight = true // next BUFFERING -> READY is seek re-prime, not a user rebuffer
        p.seekTo(target)
    }

    fun setSpeed(speed: Float): Float {
        requireMain()
        requireVod()
        val clamped = Media3VodBuilders.clampSpeed(speed)
        // Pitch is kept at 1.
        player?.playbackParameters = PlaybackParameters(clamped, 1f)
        // Returns the clamped value so the caller learns the speed that was actually applied.
        return clamped
    }

    /**
     * Checks a group and track index against the current tracks. It throws UNSUPPORTED_TRACK when
     * there is no player, an index is out of range, the type is wrong or the track is unsupported.
     */
    private fun trackGroup(rev: Int?, group: Int, index: Int, type: Int): Tracks.Group {
        val p = player ?: throw Media3VodBuilders.VodApiException("UNSUPPORTED_TRACK")
        // revision check before bounds: stale indices must report STALE_TRACKS
        if (rev != null && rev != tracksRev) {
            throw Media3VodBuilders.VodApiException("STALE_TRACKS")
        }
        val groups = p.currentTracks.groups
        if (group !in groups.indices) throw Media3VodBuilders.VodApiException("UNSUPPORTED_TRACK")
        val g = groups[group]
        // Passing true lets tracks that exceed device capabilities count as supported.
        if (g.type != type || index !in 0 until g.length || !g.isTrackSupported(index, true)) {
            throw Media3VodBuilders.VodApiException("UNSUPPORTED_TRACK")
        }
        return g
    }

    fun selectAudioTrack(rev: Int?, group: Int, index: Int) {
        requireMain()
        requireVod()
        val g = trackGroup(rev, group, index, C.TRACK_TYPE_AUDIO)
        val p = player ?: return
        // Replaces any earlier audio override with this single track.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, index))
            .build()
    }

    fun selectTextTrack(rev: Int?, group: Int, index: Int) {
        requireMain()
        requireVod()
        val g = trackGroup(rev, group, index, C.TRACK_TYPE_TEXT)
        val p = player ?: return
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false) // a deselect must not block a select
            .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, index))
            .build()
    }

    fun setTextEnabled(enabled: Boolean) {
        requireMain()
        requireVod()
        val p = player ?: return
        // Only the disabled flag changes; any text override is left as it is.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)
            .build()
    }

    fun tracksSnapshot(): Map<String, Any?>? {
        requireMain()
        // Null until the first non-empty tracks event of the current open.
        val t = lastTracks ?: return null
        val out = HashMap<String, Any?>(t.size + 4)
        out["type"] = "tracks"
        out["sessionId"] = id
        out["tMs"] = SystemClock.elapsedRealtime()
        out["openId"] = openId
        // A new map is built on each call, so callers cannot modify lastTracks through it.
        out.putAll(t)
        return out
    }

    private fun sendVodTracks(tracks: Tracks) {
        if (tracks.groups.isEmpty()) return // initial empty timeline is not a tracks state
        // The pre-increment gives the first tracks event revision 1. Because revisions keep rising
        // across opens, an index from an earlier open is reported as stale.
        val map = Media3VodBuilders.tracksMap(tracks, ++tracksRev)
        lastTracks = map
        send("tracks", true, *map.map { it.key to it.value }.toTypedArray())
        // A position update follows each tracks event.
        sendPosition()
    }

    /**
     * Shared by sendPosition and positionMap. Negative positions are raised to 0, and an unknown
     * duration becomes -1.
     */
    private fun positionFields(p: ExoPlayer): Array<Pair<String, Any?>> = arrayOf(
        "positionMs" to p.currentPosition.coerceAtLeast(0),
        "durationMs" to durationOf(p),
        "bufferedMs" to p.bufferedPosition.coerceAtLeast(0),
        "seekable" to p.isCurrentMediaItemSeekable,
        "playWhenReady" to p.playWhenReady,
        "isPlaying" to p.isPlaying,
        "state" to stateName(p.playbackState),
        "speed" to p.playbackParameters.speed.toDouble(),
    )

    /** Fresh one-off position snapshot. */
    fun positionMap(): Map<String, Any?> {
        requireMain()
        val out = HashMap<String, Any?>(14)
        out["type"] = "position"
        out["sessionId"] = id
        out["tMs"] = SystemClock.elapsedRealtime()
        out["openId"] = openId
        // Without a player, the map carries only the header fields.
        player?.let { for (kv in positionFields(it)) out[kv.first] = kv.second }
        return out
    }

    private fun sendPosition() {
        // Live sessions and sessions without a source emit no position events.
        if (!isVod || !hasSource) return
        val p = player ?: return
        send("position", true, *positionFields(p))
    }

    /** Playing or buffering -> configured progress interval (500 ms default), else 2 s. */
    private fun positionDelayMs(): Long {
        val p = player ?: return Media3VodBuilders.PAUSED_PROGRESS_MS
        return when {
            // Buffering uses the short interval even when playWhenReady is false.
            p.isPlaying || p.playbackState == Player.STATE_BUFFERING -> vodCfg?.progressIntervalMs?.toLong() ?: Media3VodBuilders.DEF_PROGRESS_MS.toLong()
            else -> Media3VodBuilders.PAUSED_PROGRESS_MS
        }
    }

    private val positionTicker = object : Runnable {
        override fun run() {
            // Like the stats ticker, it stops itself once the session is disposing or has no
            // source; kickPositionTicker restarts it.
            if (disposing.get() || !hasSource) return
            sendPosition()
            // The delay is recomputed on every run, so the cadence follows play and pause.
            main.postDelayed(this, positionDelayMs())
        }
    }

    private fun kickPositionTicker() {
        if (!isVod || disposing.get()) return
        // Restarts timing from now, so the next periodic event comes one full interval after the
        // state change, in addition to the immediate sendPosition that callers make.
        main.removeCallbacks(positionTicker)
        main.postDelayed(positionTicker, positionDelayMs())
    }

    private fun sendTimeline(timeline: Timeline) {
        val p = player ?: return
        // Empty timelines and timelines that arrive with no source set are ignored.
        if (timeline.isEmpty || !hasSource) return
        val window = Timeline.Window()
        // The index is clamped into the window range in case it does not match the new timeline.
        timeline.getWindow(p.currentMediaItemIndex.coerceIn(0, timeline.windowCount - 1), window)
        val dur = if (window.durationUs == C.TIME_UNSET) -1L else window.durationMs
        // Only changes are emitted, because timeline callbacks can repeat the same duration and
        // flags.
        if (dur == lastDurationMs && window.isSeekable == lastSeekable && window.isDynamic == lastDynamic) return
        lastDurationMs = dur
        lastSeekable = window.isSeekable
        lastDynamic = window.isDynamic
        send("timeline", true, "durationMs" to dur, "seekable" to window.isSeekable, "dynamic" to window.isDynamic)
    }

    private fun requireMain() {
        // check throws IllegalStateException with this message on any other thread.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Media3Session must run on the main thread" }
    }

    companion object {
        /**
         * Log tag used for every session log line.
         */
        const val TAG = "ApexMedia3"
    }
}
