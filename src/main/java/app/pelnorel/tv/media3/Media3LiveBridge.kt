/*
 * Connects a Flutter engine to native Media3 playback over one method channel and one event
 * channel. Dart calls enter onMethodCall, are wrapped so each future completes at most once, and
 * are routed by method name to handlers that resolve the single current session from the call's
 * sessionId. Sessions send events back through emit; dispatch delivers them to the Dart listener
 * or queues them until one subscribes. Every teardown goes through disposeSession, which either
 * releases a session's output at once or parks it in the graveyard for a delayed release. attach
 * must run before Dart can reach the bridge, and after shutdown the bridge refuses new sessions.
 */
package app.pelnorel.tv.media3

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.SurfaceView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Owns the Media3 method and event channels, the current session, and the
 * graveyard of sessions whose teardown timed out.
 *
 * Heavy work (capability probing) runs on `worker`; results return to main.
 */
class Media3LiveBridge(
    private val activity: Activity,
    private val engine: FlutterEngine,
) : Media3Session.Host {

    /**
     * Handler on the main looper, used for worker results, the delayed capability log and parked
     * releases. drainGraveyard cancels those releases through this same handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Created lazily by whichever of handleCapabilities or the delayed capability log runs first,
     * then shared. shutdown stops it and nulls it, and both creators check isShutdown before
     * making a new one.
     */
    private var worker: ExecutorService? = null
    /**
     * Set on the first create and never reset, so the delayed capability log is scheduled at most
     * once per bridge instance.
     */
    private var capsLogged = false

    /**
     * Non-null only between onListen and onCancel. dispatch uses it to choose between sending at
     * once and queuing.
     */
    private var sink: EventChannel.EventSink? = null
    /**
     * Events held until a listener arrives, oldest first. dispatch caps the queue at PENDING_MAX,
     * and onListen flushes it in order after hello.
     */
    private val pending = ArrayDeque<Map<String, Any?>>()

    /**
     * The one session calls can reach. It is cleared on dispose or replace, and emit compares it
     * by identity to drop events from sessions that are no longer current.
     */
    private var session: Media3Session? = null
    /**
     * Pre-incremented on every create attempt, so session ids start at 1 and are never reused. The
     * value 0 is left for bridge-level events such as hello.
     */
    private var lastSessionId = 0
    private var attached = false
    private var isShutdown = false

    /**
     * Sessions whose teardown timed out. Each waits PARK_MS for its own release runnable, or for
     * drainGraveyard at shutdown.
     */
    private val graveyard = mutableListOf<Parked>()

    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null

    /** A timed-out session whose output release is deferred to [release]. */
    private class Parked(val session: Media3Session) {
        /**
         * Assigned by park right after construction, because the runnable has to capture this
         * Parked instance to remove it from the graveyard.
         */
        lateinit var release: Runnable
    }

    fun attach() {
        // Registration is idempotent, and a shut-down bridge never registers its channels again.
        if (attached || isShutdown) return
        attached = true
        val messenger = engine.dartExecutor.binaryMessenger
        methodChannel =
            MethodChannel(messenger, METHOD_CHANNEL).apply { setMethodCallHandler(::onMethodCall) }
        eventChannel = EventChannel(messenger, EVENT_CHANNEL).apply {
            setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    sink = events
                    // hello goes out before the queue is drained, so Dart sees the versions before
                    // any session event; sessionId 0 marks it as bridge-level.
                    runCatching {
                        events.success(
                            hashMapOf(
                                "type" to "hello",
                                "sessionId" to 0,
                                "version" to 1,
                                "vodApi" to Media3Builders.VOD_API_VERSION,
                                "media3" to Media3Builders.MEDIA3_VERSION,
                                "tMs" to SystemClock.elapsedRealtime(),
                            ),
                        )
                    }
                    // Flushes in FIFO order. An event whose send throws is dropped, not requeued,
                    // and the remaining events are still sent.
                    while (pending.isNotEmpty()) {
                        val queued = pending.removeFirst()
                        runCatching { events.success(queued) }
                    }
                }

                override fun onCancel(arguments: Any?) {
                    // After cancel, dispatch goes back to queuing until the next listener
                    // subscribes.
                    this@Media3LiveBridge.sink = null
                }
            })
        }
        Log.i(TAG, "attached")
    }

    /** End-of-life for the whole bridge. */
    fun shutdown(reason: String) {
        // A second shutdown is a no-op.
        if (isShutdown) return
        isShutdown = true
        // Runs while sink is still set, so a listening Dart side receives this session's teardown
        // event, tagged with the shutdown reason as its phase.
        session?.let { disposeSession(it, reason) }
        // Parked sessions release their output now instead of waiting out PARK_MS.
        drainGraveyard()
        sink = null
        pending.clear()
        // Abandons any queued capability probe. A probe result already posted to main sees
        // isShutdown and skips the reply.
        runCatching { worker?.shutdownNow() }
        worker = null
        Log.i(TAG, "shutdown reason=$reason")
    }

    /** Activity stop: forwarded to the current session, failures ignored. */
    fun onHostStopped() {
        val s = session ?: return
        // A throwing session does not propagate into the activity's stop callback.
        runCatching { s.onHostStopped() }
    }

    fun attachSurfaceView(textureId: Long, view: SurfaceView): Boolean {
        // Returns true only when textureId matches the current, non-disposing session's texture
        // entry and the session accepted the view without throwing.
        val s = session ?: return false
        if (isShutdown || s.isDisposing) return false
        if (s.entry.id() != textureId) return false
        return runCatching { s.attachSurfaceView(view) }.isSuccess
    }

    fun detachSurfaceView(textureId: Long, view: SurfaceView) {
        // Unlike attach, this checks neither isShutdown nor isDisposing. Only a textureId match
        // with the current session is required.
        val s = session ?: return
        if (s.entry.id() != textureId) return
        runCatching { s.detachSurfaceView(view) }
    }

    private fun onMethodCall(call: MethodCall, raw: MethodChannel.Result) {
        // With this wrapper, a handler that replies and then throws still answers once, because
        // the catch blocks' later error is ignored.
        val result = OnceResult(raw)
        try {
            // Non-map arguments become null. Required fields then read as missing, and currentFor
            // finds no session.
            val args = call.arguments as? Map<*, *>
            when (call.method) {
                "capabilities" -> handleCapabilities(result)
                "create" -> handleCreate(args, result)
                "dispose" -> handleDispose(args, result)
                "open" -> handleOpen(args, result)
                "play" -> {
                    // play and pause on an unknown, stale or disposing sessionId still succeed, as
                    // a no-op.
                    currentFor(args)?.play()
                    result.success(null)
                }
                "pause" -> {
                    currentFor(args)?.pause()
                    result.success(null)
                }
                "stop" -> handleStop(args, result)
                "setVolume" -> handleSetVolume(args, result)
                "stats" -> handleStats(args, result)
                "seekTo" -> handleSeekTo(args, result)
                "setSpeed" -> handleSetSpeed(args, result)
                "tracks" -> handleTracks(args, result)
                "selectAudioTrack" -> handleSelectTrack(args, result, audio = true)
                "selectTextTrack" -> handleSelectTrack(args, result, audio = false)
                "setTextEnabled" -> handleSetTextEnabled(args, result)
                "getPosition" -> handleGetPosition(args, result)
                else -> result.notImplemented()
            }
        } catch (e: Media3VodBuilders.VodApiException) {
            // Refused VOD primitive: a clean coded error, NOT a crash, NOT INTERNAL.
            Log.w(TAG, "method=${call.method} refused: ${e.code}")
            // The refusal code is sent as both the error code and the message.
            result.error(e.code, e.code, null)
        } catch (t: Throwable) {
            // Any other failure reaches Dart as INTERNAL with the described cause.
            val msg = Media3Builders.describeCause(t)
            Log.w(TAG, "method=${call.method} failed: $msg")
            result.error("INTERNAL", msg, null)
        }
    }

    private fun handleCreate(args: Map<*, *>?, result: MethodChannel.Result) {
        if (isShutdown) {
            result.error("SHUTDOWN", "media3 bridge is shut down", null)
            return
        }
        // One session at a time: a new create replaces the current one.
        session?.let { disposeSession(it, "replaced") }

        // Parsed once per session; the create log line below reports it.
        val sessionConfig = Media3Builders.parseSessionConfig(args)

        // The id is consumed even if create fails. For example, lastSessionId 3 gives a failed
        // attempt id 4, and the next create gets 5.
        val sessionId = ++lastSessionId
        // Times the create path itself.
        val createStartMs = SystemClock.elapsedRealtime()
        // Declared outside the try so the catch can release whichever of entry and surface were
        // created before a failure.
        var entry: TextureRegistry.SurfaceTextureEntry? = null
        var surface: Surface? = null
        try {
            entry = engine.renderer.createSurfaceTexture()
            surface = Surface(entry.surfaceTexture())
            // session is assigned before start(), so if start throws, the catch can confirm by id
            // that this attempt set it and clear it.
            Media3Session(sessionId, activity, sessionConfig, entry, surface, this).also { session = it }.start()
            val createMs = SystemClock.elapsedRealtime() - createStartMs
            Log.i(
                TAG,
                "create sid=${sessionId} ms=$createMs " +
                    "graveyard=${graveyard.size} hwOnly=${sessionConfig.hwDecodersOnly} " +
                    "async=${sessionConfig.asyncQueueing} rebuild=${sessionConfig.rebuildPlayerPerOpen} " +
                    "relMs=${sessionConfig.releaseTimeoutMs} detMs=${sessionConfig.detachSurfaceTimeoutMs} " +
                    "mode=${sessionConfig.mode} sel=${sessionConfig.videoSelector}",
            )
            // Capabilities log, once per process, after the session is up.
            logCapabilitiesOnce()
            // textureId is what Dart renders from and what attachSurfaceView must later match.
            // graveyard reports how many timed-out sessions still hold output.
            result.success(
                hashMapOf(
                    "sessionId" to sessionId,
                    "textureId" to entry.id(),
                    "graveyard" to graveyard.size,
                ),
            )
        } catch (t: Throwable) {
            // Clears session only if this attempt set it. The previous session was already
            // disposed above, so a failed create leaves no current session.
            if (session?.id == sessionId) session = null
            // The surface is released before its texture entry, and a failure in either is
            // ignored.
            runCatching { surface?.release() }
            runCatching { entry?.release() }
            val msg = Media3Builders.describeCause(t)
            Log.w(TAG, "create failed: $msg")
            result.error("CREATE_FAILED", msg, null)
        }
    }

    private fun handleOpen(args: Map<*, *>?, result: MethodChannel.Result) {
        // Unlike play or pause, open on a missing session is an error, so Dart learns the media
        // was not loaded.
        val s = currentFor(args)
        if (s == null) {
            result.error("NO_SESSION", "no such session", null)
            return
        }
        val openId = (args?.get("openId") as? Number)?.toInt()
        val url = args?.get("url") as? String
        val mediaType = args?.get("mediaType") as? String
        // mediaType must exactly equal one of the two constants. Anything else, including null, is
        // BAD_ARGS before the mode check runs.
        if (openId == null || url.isNullOrBlank() || (mediaType != Media3Builders.MEDIA_TYPE_HLS && mediaType != Media3Builders.MEDIA_TYPE_PROGRESSIVE)) {
            result.error("BAD_ARGS", "open needs openId, url, mediaType hls|progressive", null)
            return
        }
        // The open must agree with the session mode: a VOD session refuses an open
        // declared live; a live session refuses live:false and any VOD primitive.
        val declaredLive = args?.get("live") as? Boolean
        // The presence of any of these keys, even with a null value, marks the open as VOD-shaped.
        val modeExplicit = args != null &&
            (args.containsKey("startPositionMs") || args.containsKey("playWhenReady") || args.containsKey("loadRetry"))
        // A VOD session refuses only live:true. A live session accepts live:true or a missing flag
        // only without VOD keys, so live:true with startPositionMs on a live session gives
        // MODE_MISMATCH.
        val refused = if (s.isVod) {
            declaredLive == true
        } else {
            when (declaredLive) {
                null -> modeExplicit // VOD-shaped needs a VOD player
                true -> modeExplicit
                else -> true // live:false on a live player is always a mismatch
            }
        }
        if (refused) {
            Log.w(TAG, "open refused sid=${s.id}: MODE_MISMATCH vod=${s.isVod}")
            result.error("MODE_MISMATCH", "open disagrees with the session mode", null)
            return
        }
        // A refused VOD parameter keeps its own code; any other failure is OPEN_FAILED.
        try {
            // parseHeaders silently drops invalid entries rather than failing the open.
            val headers = parseHeaders(args?.get("headers"))
            // parseVodOpen runs only for VOD sessions and may throw VodApiException, which keeps
            // its own code below. muted defaults to false when absent or not a Boolean.
            s.open(
                newOpenId = openId,
                url = url,
                userAgent = args?.get("userAgent") as? String,
                headers = headers,
                mediaType = mediaType,
                muted = args?.get("muted") as? Boolean ?: false,
                vodOpen = if (s.isVod) Media3VodBuilders.parseVodOpen(args) else null,
            )
            result.success(null)
        } catch (e: Media3VodBuilders.VodApiException) {
            Log.w(TAG, "open refused sid=${s.id}: ${e.code}")
            result.error(e.code, e.code, null)
        } catch (t: Throwable) {
            val msg = Media3Builders.describeCause(t)
            Log.w(TAG, "open failed sid=${s.id}: $msg")
            result.error("OPEN_FAILED", msg, null)
        }
    }

    private fun handleSetVolume(args: Map<*, *>?, result: MethodChannel.Result) {
        // Any Number converts to Float with no clamping here, and a missing session still
        // succeeds.
        val volume = (args?.get("volume") as? Number)?.toFloat()
        if (volume == null) {
            result.error("BAD_ARGS", "setVolume needs volume", null)
            return
        }
        currentFor(args)?.setVolume(volume)
        result.success(null)
    }

    private fun handleStop(args: Map<*, *>?, result: MethodChannel.Result) {
        currentFor(args)?.stop()
        result.success(null)
    }

    private fun handleDispose(args: Map<*, *>?, result: MethodChannel.Result) {
        // An unknown or disposing session reports already:true with 0 ms, so repeated dispose
        // calls from Dart succeed.
        val s = currentFor(args)
        if (s == null) {
            result.success(
                hashMapOf("ms" to 0, "timedOut" to false, "already" to true),
            )
            return
        }
        val info = disposeSession(s, "dispose")
        // ms is clamped to 0..Int.MAX_VALUE before narrowing, so an out-of-range Long cannot wrap
        // to a wrong Int.
        result.success(
            hashMapOf(
                "ms" to info.ms.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
                "timedOut" to info.timedOut,
                "already" to info.already,
            ),
        )
    }

    private fun handleStats(args: Map<*, *>?, result: MethodChannel.Result) {
        // Queries report NO_SESSION, unlike control calls, because there is no meaningful empty
        // answer.
        val s = currentFor(args)
        if (s == null) {
            result.error("NO_SESSION", "no such session", null)
            return
        }
        result.success(s.statsMap())
    }

    // ---- VOD control primitives ----------------------------------------------
    // A missing session degrades to a no-op success (the call still round-trips,
    // so the Dart future always completes).

    private fun vodControl(args: Map<*, *>?, result: MethodChannel.Result, block: (Media3Session) -> Unit) {
        currentFor(args)?.let(block)
        result.success(null)
    }

    private fun handleSeekTo(args: Map<*, *>?, result: MethodChannel.Result) {
        // Required before the session lookup. mode is passed through unchecked, as a String or
        // null.
        val positionMs = (args?.get("positionMs") as? Number)?.toLong()
        if (positionMs == null) {
            result.error("BAD_ARGS", "seekTo needs positionMs", null)
            return
        }
        val mode = args?.get("mode") as? String
        currentFor(args)?.seekTo(positionMs, mode)
        result.success(null)
    }

    private fun handleSetSpeed(args: Map<*, *>?, result: MethodChannel.Result) {
        val speed = (args?.get("speed") as? Number)?.toFloat()
        if (speed == null) {
            result.error("BAD_ARGS", "setSpeed needs speed", null)
            return
        }
        // applied is null only when there is no current session. Otherwise the reply carries the
        // speed the session returned, as a Double.
        val applied = currentFor(args)?.setSpeed(speed)
        result.success(if (applied != null) hashMapOf("speed" to applied.toDouble()) else null)
    }

    /** Both selectAudioTrack and selectTextTrack, kind picked by [audio]. */
    private fun handleSelectTrack(args: Map<*, *>?, result: MethodChannel.Result, audio: Boolean) {
        // Any Number is accepted and truncated by toInt, so 1.9 selects group 1.
        val group = (args?.get("group") as? Number)?.toInt()
        val index = (args?.get("index") as? Number)?.toInt()
        if (group == null || index == null) {
            // Selection needs both group and index; a half-spec is refused, never guessed.
            result.error("BAD_ARGS", "track selection needs group and index", null)
            return
        }
        // rev is optional and passed on as null when absent.
        val rev = (args?.get("rev") as? Number)?.toInt()
        val s = currentFor(args)
        if (s != null) {
            if (audio) s.selectAudioTrack(rev, group, index) else s.selectTextTrack(rev, group, index)
        }
        result.success(null)
    }

    private fun handleSetTextEnabled(args: Map<*, *>?, result: MethodChannel.Result) {
        // Only a real Boolean is accepted. 1 or "true" gives BAD_ARGS.
        val enabled = args?.get("enabled") as? Boolean
        if (enabled == null) {
            result.error("BAD_ARGS", "setTextEnabled needs enabled", null)
            return
        }
        currentFor(args)?.setTextEnabled(enabled)
        result.success(null)
    }

    private fun handleTracks(args: Map<*, *>?, result: MethodChannel.Result) {
        val s = currentFor(args)
        if (s == null) {
            result.error("NO_SESSION", "no such session", null)
            return
        }
        result.success(s.tracksSnapshot())
    }

    private fun handleGetPosition(args: Map<*, *>?, result: MethodChannel.Result) {
        val s = currentFor(args)
        if (s == null) {
            result.error("NO_SESSION", "no such session", null)
            return
        }
        result.success(s.positionMap())
    }

    private fun handleCapabilities(result: MethodChannel.Result) {
        if (isShutdown) {
            result.error("SHUTDOWN", "media3 bridge is shut down", null)
            return
        }
        val appCtx = activity.applicationContext
        // Reuses the shared worker, so a probe and the delayed capability log run one after
        // another on its single thread.
        val exec = worker ?: Executors.newSingleThreadExecutor { r ->
            Thread(r, "apex-media3-caps").apply { isDaemon = true }
        }.also { worker = it }
        try {
            exec.execute {
                // Any failure in buildCapabilities collapses to null, which becomes an INTERNAL
                // error back on main.
                val caps = runCatching { Media3Builders.buildCapabilities(appCtx) }.getOrNull()
                main.post {
                    // Checked on main because shutdown may have run while the probe was working.
                    if (isShutdown) return@post
                    if (caps != null) result.success(caps) else result.error("INTERNAL", "capabilities", null)
                }
            }
        } catch (t: Throwable) {
            // Covers execute throwing, for example when the executor has been shut down and
            // rejects the task.
            result.error("INTERNAL", Media3Builders.describeCause(t), null)
        }
    }

    /**
     * One audio capability log per process, on the first create, delayed by
     * [CAPS_LOG_DELAY_MS] and run on the worker, off the open path.
     */
    private fun logCapabilitiesOnce() {
        if (capsLogged) return
        // The flag is set before the timer, so a second create within the delay does not schedule
        // another log.
        capsLogged = true
        val appCtx = activity.applicationContext
        // The timer runs on main, then the probe hops to the worker.
        main.postDelayed(
            {
                if (isShutdown) return@postDelayed
                val exec = worker ?: Executors.newSingleThreadExecutor { r ->
                    Thread(r, "apex-media3-caps").apply { isDaemon = true }
                }.also { worker = it }
                // The executor may already be shut down; the log is best-effort.
                runCatching { exec.execute { CodecProbe.logAudioCapsOnce(appCtx) } }
            },
            CAPS_LOG_DELAY_MS,
        )
    }

    /** The current session if [args] names it and it is not disposing; else null. */
    private fun currentFor(args: Map<*, *>?): Media3Session? {
        // A missing or non-numeric sessionId gives null, and a Long id is truncated by toInt.
        val id = (args?.get("sessionId") as? Number)?.toInt() ?: return null
        val s = session ?: return null
        // A disposing session counts as absent, so no call reaches a session mid-teardown.
        if (s.id != id || s.isDisposing) return null
        return s
    }

    private fun parseHeaders(raw: Any?): Map<String, String> {
        // A non-map value yields no headers. LinkedHashMap keeps the entries in the order they
        // were received.
        val map = raw as? Map<*, *> ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        for ((k, v) in map) {
            // Non-String keys or values are skipped, not converted.
            if (k !is String || v !is String) continue
            // Refuse blank keys and CR/LF at the boundary (header injection).
            if (k.isBlank() || hasLineBreak(k) || hasLineBreak(v)) continue
            out[k] = v
        }
        return out
    }

    /**
     * Either a lone CR or a lone LF counts.
     */
    private fun hasLineBreak(s: String): Boolean = s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0

    // ---- teardown scheduler / graveyard --------------------------------------

    /** Teardown a session now; single call site for dispose/replace/shutdown. */
    private fun disposeSession(target: Media3Session, phase: String): Media3Session.TeardownInfo {
        // Cleared before teardown, so currentFor no longer finds the target and emit drops its
        // unforced events while it winds down.
        if (session === target) session = null
        val info = target.teardown()
        // already means an earlier teardown did the work, so nothing is released, parked or
        // announced twice.
        if (!info.already) {
            // A timed-out teardown defers the output release by PARK_MS. Otherwise the output is
            // released at once.
            if (info.timedOut) park(target) else target.releaseOutput()
            // Keep-screen-on is cleared in both cases.
            target.clearKeepScreenOn()
            // Sent straight to dispatch, bypassing emit's current-session check, since the target
            // is no longer current.
            dispatch(
                hashMapOf(
                    "type" to "teardown",
                    "sessionId" to target.id,
                    "ms" to info.ms.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
                    "timedOut" to info.timedOut,
                    "phase" to phase,
                    "tMs" to SystemClock.elapsedRealtime(),
                ),
            )
            Log.i(
                TAG,
                "teardown sid=${target.id} phase=$phase ms=${info.ms} timedOut=${info.timedOut} graveyard=${graveyard.size}",
            )
        }
        return info
    }

    private fun park(target: Media3Session) {
        val parked = Parked(target)
        // The runnable removes its own entry, so graveyard.size in logs counts only sessions still
        // waiting.
        parked.release = Runnable {
            graveyard.remove(parked)
            target.releaseOutput()
            Log.i(TAG, "unparked sid=${target.id}")
        }
        graveyard.add(parked)
        // For example, a session parked at time t has its output released at t+5000 ms, unless
        // shutdown drains the graveyard first.
        main.postDelayed(parked.release, PARK_MS)
    }

    private fun drainGraveyard() {
        // A snapshot is taken and the list cleared first, so iteration is unaffected by the
        // graveyard changing.
        val snapshot = graveyard.toList()
        graveyard.clear()
        for (parked in snapshot) {
            // Cancelling the delayed runnable stops it from firing later and releasing the same
            // output a second time.
            main.removeCallbacks(parked.release)
            parked.session.releaseOutput()
        }
    }

    // ---- events ---------------------------------------------------------------

    /** Events from a session that is no longer current are dropped unless [force] is set. */
    override fun emit(session: Media3Session, event: Map<String, Any?>, force: Boolean) {
        // force skips the identity check, letting a session that is no longer current still
        // deliver an event.
        if (!force && session !== this.session) return
        dispatch(event)
    }

    private fun dispatch(event: Map<String, Any?>) {
        val s = sink
        if (s != null) {
            // A send failure is swallowed, and the event is neither retried nor queued.
            runCatching { s.success(event) }
            return
        }
        // Stats, position and cues are high-rate and never queued; every other
        // event waits for the sink, dropping the oldest past PENDING_MAX.
        val type = event["type"]
        // These types are dropped outright while no one listens.
        if (type == "stats" || type == "position" || type == "cues") return
        // With 64 events queued, a 65th evicts the oldest, so the queue never exceeds PENDING_MAX.
        if (pending.size >= PENDING_MAX) pending.removeFirst()
        pending.addLast(event)
    }

    /** Wraps the raw platform result so no method can complete its future twice. */
    private class OnceResult(private val r: MethodChannel.Result) : MethodChannel.Result {
        /**
         * The first call of any kind wins, and every later success, error or notImplemented is
         * silently ignored.
         */
        private var done = false
        override fun success(result: Any?) {
            if (done) return
            done = true
            r.success(result)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            if (done) return
            done = true
            r.error(errorCode, errorMessage, errorDetails)
        }

        override fun notImplemented() {
            if (done) return
            done = true
            r.notImplemented()
        }
    }

    companion object {
        /**
         * Both channel names must match the ones Dart opens, or calls and events never meet.
         */
        const val METHOD_CHANNEL = "app.pelnorel.tv/media3"
        const val EVENT_CHANNEL = "app.pelnorel.tv/media3/events"
        /**
         * How long a timed-out session's output stays alive before its delayed release.
         */
        private const val PARK_MS = 5_000L
        /**
         * Upper bound on events queued while no listener is attached.
         */
        private const val PENDING_MAX = 64
        private const val TAG = "ApexMedia3"

        /** How long after the first create the one-shot capabilities log waits. */
        private const val CAPS_LOG_DELAY_MS = 10_000L
    }
}
