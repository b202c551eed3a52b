/*
 * Hosts a Media3 ExoPlayer inside a Flutter platform view and drives it through a MethodChannel
 * that belongs to this view. Dart calls arrive in onMethodCall, and each play or restart builds a
 * fresh player; state changes go back over the same channel as "onEvent" maps. Live streams are
 * restarted both by the error listener and by a 2-second stall watchdog, and the two share one
 * retry counter that resets once playback actually runs. VOD/catchup instead gets a single
 * HLS/progressive swap and a 500 ms position reporter, whose last value lets resume continue from
 * where it stopped. All timers run on the main-thread handler, and stopPlayer cancels them before
 * any new player is built.
 */
package com.brivetor.android_tv_iptv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Annotating the class opts in to the Media3 APIs marked unstable, such as the media source
 * factories and load control used below.
 */
@UnstableApi
class ExoPlayerView(
    private val context: Context,
    private val id: Int,
    messenger: BinaryMessenger
) : PlatformView, MethodChannel.MethodCallHandler {

    /**
     * The view id is part of the channel name, so each platform view instance gets its own
     * channel, and the Dart side must use the same name.
     */
    private val channel = MethodChannel(messenger, "exo_player_view_$id")
    private val playerView: PlayerView = PlayerView(context)
    /**
     * Every delayed task and every channel event runs through this main-looper handler, so channel
     * calls happen on the platform thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This is null whenever no player exists. Delayed tasks compare against it so they do nothing
     * after the player is stopped or replaced.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * This stays empty until the first play. The watchdog and resumeAfterStall treat an empty
     * value as nothing to reload.
     */
    private var currentUrl: String = ""
    /**
     * The error listener and the watchdog share this counter. It resets on each play and whenever
     * isPlaying turns true, so it bounds consecutive reloads that never reach playback.
     */
    private var liveRetryCount = 0
    private val maxLiveRetries = 8
    private var isLiveStream = true
    /** Last reported playback position (VOD/catchup only); used to resume after stall/error. */
    private var lastReportedPosMs: Long = 0L

    init {
        channel.setMethodCallHandler(this)
        // The built-in controls are off because Dart drives pausing, seeking and tracks over the
        // channel. Keeping content on reset leaves the last frame visible while the player is
        // swapped.
        playerView.useController = false
        playerView.setShutterBackgroundColor(android.graphics.Color.BLACK)
        playerView.setKeepContentOnPlayerReset(true)
    }

    override fun getView(): View = playerView

    /**
     * Every branch replies exactly once. Most calls made while no player exists answer
     * success(null) and do nothing.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "play" -> {
                val url = call.argument<String>("url") ?: ""
                // An empty or missing URL is answered with success and leaves the current player
                // running.
                if (url.isEmpty()) {
                    result.success(null)
                    return
                }
                val isLive = call.argument<Boolean>("isLive") ?: true
                val muted = call.argument<Boolean>("muted") ?: false
                // Muting is applied after play because play builds a new player. A new player
                // starts at full volume, so the unmuted case needs no call.
                play(url, isLive)
                if (muted) {
                    exoPlayer?.volume = 0f
                }
                result.success(null)
            }
            "stop" -> {
                stopPlayer()
                result.success(null)
            }
            "pause" -> {
                exoPlayer?.pause()
                result.success(null)
            }
            "resume" -> {
                // Going through resumeAfterStall means an idle or ended player is reloaded, not
                // just told to play.
                resumeAfterStall()
                result.success(null)
            }
            "seekTo" -> {
                val ms = call.argument<Int>("ms")?.toLong() ?: 0L
                exoPlayer?.seekTo(ms)
                result.success(null)
            }
            "seekToLiveEdge" -> {
                // For a live stream, the default position is the live edge.
                exoPlayer?.seekToDefaultPosition()
                result.success(null)
            }
            "setMuted" -> {
                val muted = call.argument<Boolean>("muted") ?: false
                exoPlayer?.volume = if (muted) 0f else 1f
                result.success(null)
            }
            "restart" -> {
                // Unlike play, a missing URL here is reported as a NO_URL error. Otherwise restart
                // behaves exactly like play.
                val url = call.argument<String>("url") ?: run {
                    result.error("NO_URL", "url missing", null)
                    return
                }
                val isLive = call.argument<Boolean>("isLive") ?: true
                val muted = call.argument<Boolean>("muted") ?: false
                play(url, isLive)
                if (muted) {
                    exoPlayer?.volume = 0f
                }
                result.success(null)
            }
            "dispose" -> {
                disposePlayer()
                result.success(null)
            }
            "setResizeMode" -> {
                val mode = call.argument<Int>("mode") ?: 0
                // Mode 1 crops to fill the view and mode 2 stretches. Any other value, including
                // 0, letterboxes.
                playerView.resizeMode = when (mode) {
                    1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
                result.success(null)
            }
            "selectTrack" -> {
                // The indices must come from a getTracks reply for the current tracks. A missing
                // argument, player or selector gives success(null), while an applied override
                // gives true.
                val groupIndex = call.argument<Int>("groupIndex") ?: run {
                    result.success(null); return
                }
                val trackIndex = call.argument<Int>("trackIndex") ?: run {
                    result.success(null); return
                }
                val player = exoPlayer ?: run { result.success(null); return }
                val selector = trackSelector ?: run { result.success(null); return }
                val tracksGroups = player.currentTracks.groups
                val trackGroup = tracksGroups[groupIndex].mediaTrackGroup
                val override = TrackSelectionOverride(
                    trackGroup, listOf(trackIndex)
                )
                // setOverrideForType replaces any existing override for the same track type, so
                // choosing another audio track swaps the selection instead of adding to it.
                val params = selector.parameters.buildUpon()
                    .setOverrideForType(override)
                    .build()
                selector.setParameters(params)
                result.success(true)
            }
            "clearTrackOverrides" -> {
                // This returns true even when no selector exists.
                if (exoPlayer == null) {
                    result.success(null)
                    return
                }
                trackSelector?.let { selector ->
                    val params = selector.parameters.buildUpon()
                        .clearOverrides()
                        .build()
                    selector.setParameters(params)
                }
                result.success(true)
            }
            "getTracks" -> {
                val player = exoPlayer ?: run { result.success(null); return }
                val tracksGroups = player.currentTracks.groups
                val audioList = mutableListOf<Map<String, Any>>()
                val subtitleList = mutableListOf<Map<String, Any>>()
                // Every track of every group is visited, and the loop positions give the
                // groupIndex and trackIndex that selectTrack expects. Video groups are skipped but
                // still counted, so the indices stay aligned.
                for (groupIndex in tracksGroups.indices) {
                    val group = tracksGroups[groupIndex]
                    for (trackIndex in 0 until group.length) {
                        val format = group.getTrackFormat(trackIndex)
                        // The label falls back to the language, then to a one-based name. For
                        // example, an unlabeled third track with no language becomes "Track 3".
                        val label = format.label ?: format.language ?: "Track ${trackIndex + 1}"
                        val lang = format.language ?: ""
                        val isSelected = group.isTrackSelected(trackIndex)
                        val trackMap = mapOf<String, Any>(
                            "groupIndex" to groupIndex,
                            "trackIndex" to trackIndex,
                            "label" to label,
                            "language" to lang,
                            "isSelected" to isSelected
                        )
                        val mimeType = format.sampleMimeType
                        // Only sample MIME types starting with audio/ or text/ are listed. Tracks
                        // of any other type are left out of both lists.
                        when {
                            mimeType?.startsWith("audio/") == true -> audioList.add(trackMap)
                            mimeType?.startsWith("text/") == true -> subtitleList.add(trackMap)
                        }
                    }
                }
                result.success(mapOf("audio" to audioList, "subtitle" to subtitleList))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * This is set after each player is built and cleared in stopPlayer.
     */
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Zero means no buffering clock is running. The listener sets it on entering STATE_BUFFERING,
     * and the watchdog measures stalls from it.
     */
    private var bufferingStartedAtMs: Long = 0L
    private val stallWatchdogMs = 10_000L

    /**
     * Connections use a browser-style user agent and 15-second connect and read timeouts.
     * Redirects between http and https are followed.
     */
    private fun buildDataSourceFactory(): DefaultHttpDataSource.Factory {
        return DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 Chrome/120.0.0.0 Safari/537.36")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)
            .setKeepPostFor302Redirects(false)
    }

    /**
     * The player keeps 30 to 60 s buffered ahead. It starts after 2.5 s of buffer, or after 5 s
     * following a rebuffer, lets time targets override size limits, and keeps 10 s behind the
     * playhead.
     */
    private fun buildLoadControl(): DefaultLoadControl {
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs= */ 30_000,
                /* maxBufferMs= */ 60_000,
                /* bufferForPlaybackMs= */ 2_500,
                /* bufferForPlaybackAfterRebufferMs= */ 5_000
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(10_000, true)
            .build()
    }

    /**
     * Selection is adaptive and may switch video formats non-seamlessly. Video is capped at
     * 3840x2160 with no bitrate cap.
     */
    private fun buildTrackSelector(): DefaultTrackSelector {
        val adaptiveFactory = AdaptiveTrackSelection.Factory()
        val selector = DefaultTrackSelector(context, adaptiveFactory)
        selector.setParameters(
            selector.buildUponParameters()
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .setMaxVideoSize(3840, 2160)
                .setMaxVideoBitrate(Int.MAX_VALUE)
        )
        return selector
    }

    /**
     * HLS only when the URL looks like an HLS playlist or HLS endpoint.
     */
    private fun shouldUseHls(url: String): Boolean {
        // These are plain substring checks on the lowercased URL, so "X.M3U8?token=1" counts as
        // HLS. Any other URL, such as one ending in .mp4 or .ts, is played as progressive.
        val u = url.lowercase()
        return u.contains(".m3u8") ||
            u.contains("/hls/") ||
            u.contains("hls=") ||
            u.contains("type=hls")
    }

    /**
     * A null useHls means the type is guessed from the URL. Retries pass usedHlsSource explicitly
     * so that a type swapped by the VOD fallback sticks.
     */
    private fun buildMediaSource(url: String, useHls: Boolean? = null): MediaSource {
        val dataSourceFactory = buildDataSourceFactory()
        val mediaItem = MediaItem.fromUri(url)
        val forceHls = useHls ?: shouldUseHls(url)
        // Each load is retried up to 10 times before the failure reaches onPlayerError.
        val loadPolicy = DefaultLoadErrorHandlingPolicy(/* minimumLoadableRetryCount= */ 10)
        return if (forceHls) {
            // Chunkless preparation lets HLS prepare from playlist information alone, without
            // first downloading segments.
            HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .setLoadErrorHandlingPolicy(loadPolicy)
                .createMediaSource(mediaItem)
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(loadPolicy)
                .createMediaSource(mediaItem)
        }
    }

    /** Source used for the last play request (HLS vs progressive); keep for stall recovery. */
    private var usedHlsSource = false
    /**
     * This is reset on every play, so each new URL gets one source-type swap.
     */
    private var vodFallbackTried = false

    private fun play(url: String, isLive: Boolean) {
        // The old player and its timers are torn down before the fields that the listener and
        // watchdog read are overwritten.
        stopPlayer()
        isLiveStream = isLive
        currentUrl = url
        usedHlsSource = shouldUseHls(url)
        vodFallbackTried = false

        // Decoder fallback lets the player try a lower-priority decoder when the preferred one
        // fails to initialise.
        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)

        val selector = buildTrackSelector()

        val player = ExoPlayer.Builder(context, renderersFactory)
            .setLoadControl(buildLoadControl())
            .setTrackSelector(selector)
            .build()
        trackSelector = selector

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val event = when (state) {
                    Player.STATE_READY -> {
                        // READY, ENDED and IDLE clear the stall clock, and each entry into
                        // BUFFERING restarts it from now.
                        bufferingStartedAtMs = 0L
                        "ready"
                    }
                    Player.STATE_BUFFERING -> {
                        bufferingStartedAtMs = System.currentTimeMillis()
                        "buffering"
                    }
                    Player.STATE_ENDED -> {
                        bufferingStartedAtMs = 0L
                        "ended"
                    }
                    Player.STATE_IDLE -> {
                        bufferingStartedAtMs = 0L
                        "idle"
                    }
                    else -> null
                }
                event?.let { ev ->
                    handler.post { channel.invokeMethod("onEvent", eventMap(ev)) }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    // Reaching playback restores the full retry budget, so a later stall gets
                    // another 8 reloads.
                    liveRetryCount = 0
                    bufferingStartedAtMs = 0L
                }
                handler.post { channel.invokeMethod("onEvent", eventMap(if (isPlaying) "playing" else "paused")) }
            }

            override fun onPlayerError(error: PlaybackException) {
                // VOD/catchup: never reload the same broken URL in a loop; try HLS vs progressive once.
                if (!isLiveStream && tryVodSourceFallback(player)) {
                    return
                }
                // Live errors reload after 2 s and report "buffering" instead of "error". For
                // example, at count 7 the error raises it to 8 and reloads; the next error finds 8
                // and is reported as "error".
                if (isLiveStream && liveRetryCount < maxLiveRetries) {
                    liveRetryCount++
                    handler.post {
                        channel.invokeMethod("onEvent", eventMap("buffering"))
                    }
                    handler.postDelayed({
                        // Reads the player at run time and does nothing if it was released or
                        // replaced meanwhile.
                        val p = exoPlayer?.takeIf { it === player } ?: return@postDelayed
                        p.setMediaSource(buildMediaSource(currentUrl, usedHlsSource))
                        p.prepare()
                        p.playWhenReady = true
                    }, 2_000)
                    return
                }
                // This is reached by live errors once retries are spent, and by VOD errors after
                // the one swap has been used or has failed.
                handler.post {
                    channel.invokeMethod(
                        "onEvent",
                        eventMap(
                            "error",
                            message = error.message ?: "Playback error"
                        )
                    )
                }
            }
        })

        player.setMediaSource(buildMediaSource(url, usedHlsSource))
        player.prepare()
        player.playWhenReady = true
        // A live stream starts at its default position, which is the live edge.
        if (isLive) {
            player.seekToDefaultPosition()
        }
        liveRetryCount = 0
        lastReportedPosMs = 0L

        playerView.player = player
        exoPlayer = player

        // Position reporting runs only for VOD, and the watchdog only for live. Removing callbacks
        // first keeps a single loop of each.
        if (!isLive) {
            handler.removeCallbacks(positionRunnable)
            handler.postDelayed(positionRunnable, 500)
        }

        if (isLive) {
            handler.removeCallbacks(stallWatchdogRunnable)
            handler.postDelayed(stallWatchdogRunnable, 2_000)
        }
    }

    /**
     * Every 2 s, restarts a live stream that has been buffering too long, or went idle or ended,
     * up to maxLiveRetries times.
     */
    private val stallWatchdogRunnable = object : Runnable {
        // The watchdog reschedules itself every 2 s for as long as a player exists. It ends only
        // when exoPlayer is null or stopPlayer removes it.
        override fun run() {
            val player = exoPlayer ?: return
            if (!isLiveStream) {
                handler.postDelayed(this, 2_000)
                return
            }
            val url = currentUrl
            if (url.isEmpty() || liveRetryCount >= maxLiveRetries) {
                handler.postDelayed(this, 2_000)
                return
            }
            val state = player.playbackState
            val now = System.currentTimeMillis()
            // Buffering counts as a stall only while the clock is set. Because checks run every 2
            // s, a stall that began at t=100000 is restarted at the first check at or after
            // 110000.
            val buffering = state == Player.STATE_BUFFERING && bufferingStartedAtMs > 0
            val stuckMs = if (buffering) now - bufferingStartedAtMs else 0L
            // Only recover stuck buffering, idle, or ended — not a normal 2s window.
            val needsRestart =
                (buffering && stuckMs >= stallWatchdogMs) ||
                state == Player.STATE_ENDED ||
                state == Player.STATE_IDLE

            // An idle or ended live player is restarted at once. The restart increments the shared
            // counter, reloads the same source type and jumps to the live edge.
            if (needsRestart) {
                liveRetryCount++
                bufferingStartedAtMs = 0L
                player.setMediaSource(buildMediaSource(url, usedHlsSource))
                player.prepare()
                player.seekToDefaultPosition()
                player.playWhenReady = true
            }
            handler.postDelayed(this, 2_000)
        }
    }

    /** Smooth unpause / come back from error-stuck VOD (resume at last known position). */
    private fun resumeAfterStall() {
        // Only an idle or ended player is reloaded; a player that is buffering or ready is simply
        // set to play.
        val player = exoPlayer ?: return
        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
            val url = currentUrl
            if (url.isEmpty()) {
                player.playWhenReady = true
                return
            }
            if (isLiveStream) {
                player.setMediaSource(buildMediaSource(url, usedHlsSource))
                player.prepare()
                player.seekToDefaultPosition()
            } else {
                // Zero means no position has been recorded yet, so the reload starts from the
                // beginning. Resetting the position with the second argument avoids reusing a
                // stale seek.
                val resumeMs = lastReportedPosMs.coerceAtLeast(0L)
                player.setMediaSource(buildMediaSource(url, usedHlsSource), true)
                player.prepare()
                if (resumeMs > 0L) {
                    player.seekTo(resumeMs)
                }
            }
        }
        player.playWhenReady = true
    }

    /**
     * VOD/catchup: if first source type fails, try the other (HLS <-> progressive) once.
     */
    private fun tryVodSourceFallback(player: ExoPlayer): Boolean {
        // The flag is set before the attempt, so a swap that fails is never tried again. If
        // building the source throws, false lets the caller report the error.
        if (vodFallbackTried) return false
        vodFallbackTried = true
        try {
            // The toggled type persists, so later resumes reuse the source type that was swapped
            // in.
            usedHlsSource = !usedHlsSource
            player.setMediaSource(buildMediaSource(currentUrl, usedHlsSource))
            player.prepare()
            player.playWhenReady = true
            handler.post {
                channel.invokeMethod("onEvent", eventMap("buffering"))
            }
            return true
        } catch (_: Throwable) {
            return false
        }
    }

    /**
     * Every 500 ms this records the last positive position, even while paused, but reports it only
     * while playing. A duration that is not known yet is sent as 0.
     */
    private val positionRunnable = object : Runnable {
        override fun run() {
            val player = exoPlayer ?: return
            if (!isLiveStream) {
                val pos = player.currentPosition
                val dur = if (player.duration > 0) player.duration else 0L
                if (pos > 0L) {
                    lastReportedPosMs = pos
                }
                if (player.isPlaying) {
                    channel.invokeMethod(
                        "onEvent",
                        mapOf(
                            "event" to "position",
                            "posMs" to pos,
                            "durMs" to dur
                        )
                    )
                }
            }
            handler.postDelayed(this, 500)
        }
    }

    private fun eventMap(event: String, message: String? = null): Map<String, Any> {
        // A linked map keeps "event" as the first key. The "message" key is added only when a
        // message is given.
        val map = linkedMapOf<String, Any>("event" to event)
        message?.let { map["message"] = it }
        return map
    }

    private fun stopPlayer() {
        // The timers are cancelled before release so no runnable touches a released player.
        // Clearing exoPlayer also makes pending delayed error reloads exit through their identity
        // check.
        handler.removeCallbacks(positionRunnable)
        handler.removeCallbacks(stallWatchdogRunnable)
        bufferingStartedAtMs = 0L
        trackSelector = null
        exoPlayer?.apply {
            stop()
            clearMediaItems()
        }
        // The view is detached before the player is released.
        playerView.player = null
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * Removing the channel handler means later Dart calls on this channel get no handler. Both the
     * "dispose" call and the platform's dispose reach this method.
     */
    private fun disposePlayer() {
        stopPlayer()
        channel.setMethodCallHandler(null)
    }

    override fun dispose() {
        disposePlayer()
    }
}
