/*
 * Connects the Flutter UI to native Android services through two platform view factories, a Media3
 * bridge and one method channel. The channel answers requests for the device ID, device profile,
 * display info, codec probe, memory summary, the no-backup path, test flags and thread dumps. Slow
 * work (the codec probe, the memory summary and the thread dump) runs on background threads, and
 * every reply is posted back to the UI thread. The caches and in-flight flags are read and written
 * only on that thread, so they need no locking. Test flags live in a private SharedPreferences
 * file and are applied when the engine is configured and again whenever Dart changes them. The
 * stop, destroy and engine-cleanup overrides stop or shut down the Media3 bridge and the two
 * executors.
 */
package app.pelnorel.tv

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.SystemClock
import android.provider.Settings

import app.pelnorel.tv.media3.CodecProbe
import app.pelnorel.tv.media3.Media3DisplayInfo
import app.pelnorel.tv.media3.Media3LiveBridge
import app.pelnorel.tv.media3.Media3SurfaceViewFactory

import com.brivetor.android_tv_iptv.ExoPlayerViewFactory

import io.flutter.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.android.TransparencyMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Flutter host activity that owns the channel handler, the per-activity caches and the worker
 * threads described below.
 */
class MainActivity : FlutterActivity() {

    /**
     * Channel name that the Dart side must use; all handler methods, not just the device ID, are
     * served on it.
     */
    private val channel = "app.pelnorel.tv/device_id"
    /**
     * Null until configureFlutterEngine runs, so the lifecycle overrides call it with ?. and do
     * nothing before that point.
     */
    private var media3: Media3LiveBridge? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    // Flutter renders through a texture rather than a surface.
    override fun getRenderMode(): RenderMode = RenderMode.texture

    // The host window is opaque; nothing needs to show through it.
    override fun getTransparencyMode(): TransparencyMode = TransparencyMode.opaque

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        applyNativeTestFlags()   // applied before the engine is configured
        super.configureFlutterEngine(flutterEngine)

        flutterEngine.platformViewsController.registry
            .registerViewFactory(
                "exo_player_view",
                ExoPlayerViewFactory(flutterEngine.dartExecutor.binaryMessenger)
            )

        // attach() runs before the surface view factory is registered, so the factory is handed a
        // bridge that is already attached; media3 was assigned in this statement, so the !! below
        // cannot see null.
        media3 = Media3LiveBridge(this, flutterEngine).also { it.attach() }
        flutterEngine.platformViewsController.registry.registerViewFactory(
            Media3SurfaceViewFactory.VIEW_TYPE,
            Media3SurfaceViewFactory(media3!!)
        )

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getAndroidId" -> {
                        try {
                            val id = Settings.Secure.getString(
                                contentResolver,
                                Settings.Secure.ANDROID_ID
                            )
                            // A null ANDROID_ID is sent as an empty string, so Dart always
                            // receives a String on success.
                            result.success(id ?: "")
                        } catch (e: Exception) {
                            result.error("UNAVAILABLE", e.message, null)
                        }
                    }
                    "getDeviceProfile" -> {
                        // RAM, device role (TV / Fire TV / tablet), build details and
                        // hardware decoder support in one synchronous call.
                        try {
                            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                            val mi = ActivityManager.MemoryInfo()
                            am.getMemoryInfo(mi)
                            // totalMem is in bytes and the integer division truncates to whole MB,
                            // for example 2,147,483,648 bytes gives 2048.
                            val totalMb = mi.totalMem / (1024 * 1024)
                            val uiMode = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                            // Either signal is enough: a television UI mode, or the leanback
                            // system feature declared by the package manager.
                            val isTv = uiMode.currentModeType ==
                                Configuration.UI_MODE_TYPE_TELEVISION ||
                                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                            val map = HashMap<String, Any>()
                            map["totalMemMb"] = totalMb
                            map["isTv"] = isTv
                            map["emuTells"] = CodecProbe.buildTells()
                            map["fp"] = CodecProbe.fingerprintHash()
                            map["sdk"] = Build.VERSION.SDK_INT

                            // Best effort: a failure here leaves the remaining keys out.
                            try {
                                // True when the platform feature is declared, or when the device
                                // already counts as TV and the manufacturer matches
                                // case-insensitively.
                                val isFireTv = packageManager.hasSystemFeature("amazon.hardware.fire_tv") ||
                                    (isTv && Build.MANUFACTURER.equals("Amazon", ignoreCase = true))
                                map["manufacturer"] = Build.MANUFACTURER ?: ""
                                map["model"] = Build.MODEL ?: ""
                                map["osRelease"] = Build.VERSION.RELEASE ?: ""
                                map["isFireTv"] = isFireTv
                                // Tablet when the smallest screen width is at least 600dp.
                                val swdp = resources.configuration.smallestScreenWidthDp
                                map["isTablet"] = swdp >= 600
                                val info = packageManager.getPackageInfo(packageName, 0)
                                map["appVersionName"] = info.versionName ?: ""
                                // longVersionCode exists only from API 28, so older releases widen
                                // versionCode; both branches give a Long, so Dart sees the same
                                // type.
                                map["appBuild"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                    info.longVersionCode else info.versionCode.toLong()
                            } catch (_: Exception) {}

                            // Hardware decoder support; unknown values are left out.
                            val hw = hwSummary()
                            // Each hardware flag is nullable, and a missing key tells Dart that
                            // support is unknown, which is different from false.
                            hw.any4k?.let { map["canHwDecode4kHevc"] = it }
                            hw.hevc?.let { map["hwHevc"] = it }
                            hw.hevc4k?.let { map["hwHevc4k"] = it }
                            hw.avc?.let { map["hwAvc"] = it }

                            result.success(map)
                        } catch (e: Exception) {
                            result.error("UNAVAILABLE", e.message, null)
                        }
                    }
                    "getDisplayInfo" -> {
                        // Unlike the other branches this has no try, so an exception from read
                        // propagates out of the handler.
                        result.success(Media3DisplayInfo.read(this))
                    }
                    "getCodecProbe" -> {
                        // Runs the codec probe off the UI thread. Callers arriving while a
                        // probe is running share it via codecProbeWaiting; a successful
                        // result is cached in memory.
                        try {
                            codecProbeAsync(result)
                        } catch (e: Exception) {
                            result.error("UNAVAILABLE", e.message, null)
                        }
                    }
                    "memSummary" -> {
                        try {
                            memSummaryAsync(result)
                        } catch (e: Exception) {
                            result.error("UNAVAILABLE", e.message, null)
                        }
                    }
                    "getNoBackupDir" -> {
                        // Path of the app's no_backup directory.
                        try {
                            result.success(
                                noBackupFilesDir.absolutePath
                            )
                        } catch (e: Exception) {
                            result.error("UNAVAILABLE", e.message, null)
                        }
                    }
                    "setTestFlags" -> {
                        try {
                            val surfaceTextureOn =
                                call.argument<Boolean>("surfaceTexture") ?: false
                            val verboseOn = call.argument<Boolean>("verbose") ?: false
                            // apply() writes to disk asynchronously but updates the in-memory
                            // preferences at once, so applyNativeTestFlags below already reads the
                            // new values.
                            nativePrefs().edit()
                                .putBoolean(PREF_SURFACE_TEX, surfaceTextureOn)
                                .putBoolean(PREF_VERBOSE, verboseOn)
                                .apply()
                            applyNativeTestFlags()
                            result.success(null)
                        } catch (e: Exception) {
                            result.error("UNAVAILABLE", e.message, null)
                        }
                    }
                    "dumpThreads" -> {
                        // Only in debuggable builds or verbose test mode. The enumeration
                        // runs off the UI thread; only the reply goes back via runOnUiThread.
                        try {
                            dumpThreads(call.argument<String>("reason"), result)
                        } catch (e: Exception) {
                            result.error("UNAVAILABLE", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    // ================================================================
    // dumpThreads — thread state diagnostics.
    // ================================================================
    private fun isDebuggable(): Boolean =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** Verbose test mode flag from the native prefs; defaults to false. */
    private fun isVerboseTest(): Boolean =
        try { nativePrefs().getBoolean(PREF_VERBOSE, false) } catch (_: Exception) { false }

    /**
     * Replies once per call. It replies with threads=0 straight away when not allowed; otherwise
     * the reply comes from a new thread after the stack walk.
     */
    private fun dumpThreads(reasonRaw: String?, result: MethodChannel.Result) {
        val allow = isDebuggable() || isVerboseTest()
        if (!allow) {
            result.success(hashMapOf<String, Any>("threads" to 0)); return
        }
        // Every character outside the allowed set becomes an underscore and the result is cut to
        // 48 characters, so "seek start!" becomes "seek_start_". A null or empty reason is logged
        // as "na".
        val reason = (reasonRaw ?: "").replace(Regex("[^A-Za-z0-9_.:=+-]"), "_").take(48)
        val safeReason = if (reason.isEmpty()) "na" else reason
        // A fresh named thread is started on each call instead of using an executor, so
        // overlapping dumps run in parallel.
        Thread({
            var count = 0
            try {
                val mark = arrayOf(
                    "android.media.MediaCodec", "android.view.Surface",
                    "android.media.ImageReader", "BinderProxy",
                    "com.alexmercerind", "io.flutter.embedding.engine.renderer"
                )
                // One snapshot of every live thread and its stack; count covers all of them, not
                // only the threads that get logged.
                val all = Thread.getAllStackTraces()
                count = all.size
                // Threads in NEW or TERMINATED state fall into none of the three counters, so the
                // counters can sum to less than count.
                var runnable = 0; var blocked = 0; var waiting = 0
                for ((t, stack) in all) {
                    when (t.state) {
                        Thread.State.RUNNABLE -> runnable++
                        Thread.State.BLOCKED -> blocked++
                        Thread.State.WAITING, Thread.State.TIMED_WAITING -> waiting++
                        else -> {}
                    }
                    // Only threads with a frame from one of the marked packages are logged.
                    var hit = false
                    // The labelled break ends the search at the first frame whose class name
                    // contains any marked string.
                    outer@ for (frame in stack) {
                        for (m in mark) {
                            if (frame.className.contains(m)) { hit = true; break@outer }
                        }
                    }
                    if (hit) {
                        // A thread name can contain a URL: redact it and replace whitespace.
                        val name = t.name.replace(Regex("\\S*://\\S*"), "<url>")
                            .replace(Regex("\\s+"), "_")
                        val sb = StringBuilder()
                        sb.append("reason=").append(safeReason).append(" thread=")
                            .append(name).append(" state=").append(t.state.name).append(' ')
                        // Logs at most the 14 innermost frames, the top of the stack first, joined
                        // with " < ".
                        val n = minOf(stack.size, 14)
                        for (i in 0 until n) {
                            if (i > 0) sb.append(" < ")
                            sb.append(stack[i].className).append('.').append(stack[i].methodName)
                        }
                        android.util.Log.i(THREADS_TAG, sb.toString())
                    }
                }
                android.util.Log.i(
                    THREADS_TAG,
                    "reason=$safeReason threads=$count runnable=$runnable blocked=$blocked waiting=$waiting"
                )
            } catch (_: Throwable) {
            }
            // count stays 0 if getAllStackTraces threw, yet a reply is still always posted; the
            // val captures its final value for the UI-thread lambda.
            val c = count
            runOnUiThread { try { result.success(hashMapOf<String, Any>("threads" to c)) } catch (_: Throwable) {} }
        }, "ApexThreadDump").start()
    }

    /**
     * The memory cache, its timestamp and the in-flight flag are changed only inside UI-thread
     * code.
     */
    private var memCache: HashMap<String, Any>? = null
    private var memCacheAtMs: Long = 0L
    private var memInFlight = false
    private val memWorker: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "ApexMemSummary").apply { isDaemon = true } }

    private fun memSummaryAsync(result: MethodChannel.Result) {
        // A cache counts as fresh for 10 s: taken at 5,000 ms, it is still served at 14,999 ms and
        // refreshed from 15,000 ms on.
        val fresh = memCache != null && SystemClock.elapsedRealtime() - memCacheAtMs < MEM_CACHE_MS
        if (fresh) {
            replyMem(result, memCache); return
        }
        // Callers arriving during a refresh are not queued; they get the stale cache at once, or
        // an empty map if there is none yet.
        if (memInFlight) {
            replyMem(result, memCache); return
        }
        // Set before submitting. It is cleared either in the UI-thread callback or in the catch
        // below when execute throws, for example after shutdown.
        memInFlight = true
        try {
            memWorker.execute {
                val data = try {
                    memSummary()
                } catch (_: Throwable) {
                    null
                }
                runOnUiThread {
                    memInFlight = false
                    // A failed refresh keeps the old cache and its old timestamp, so the next call
                    // tries again.
                    if (data != null) {
                        memCache = data
                        memCacheAtMs = SystemClock.elapsedRealtime()
                    }
                    replyMem(result, data ?: memCache)
                }
            }
        } catch (_: Throwable) {
            memInFlight = false
            replyMem(result, memCache)
        }
    }
    private fun replyMem(result: MethodChannel.Result, data: HashMap<String, Any>?) {
        try {
            // Sends a copy rather than the cached map itself, and a null cache is answered with an
            // empty map.
            result.success(if (data != null) HashMap(data) else HashMap())
        } catch (_: Throwable) {
        }
    }

    private fun memSummary(): HashMap<String, Any> {
        val dbg = Debug.MemoryInfo()
        Debug.getMemoryInfo(dbg)
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        val map = HashMap<String, Any>()
        // Memory stats are reported as strings in kilobytes and turned into whole MB; totalPss is
        // also in kilobytes.
        map["graphicsMb"] = memSummaryStatMb(dbg, "summary.graphics")
        map["nativeMb"] = memSummaryStatMb(dbg, "summary.native-heap")
        map["javaMb"] = memSummaryStatMb(dbg, "summary.java-heap")
        map["totalPssMb"] = dbg.totalPss / 1024
        // availMem is in bytes, so the division gives whole MB before narrowing to Int.
        map["availMb"] = (info.availMem / (1024L * 1024L)).toInt()
        map["lowMemory"] = info.lowMemory
        return map
    }

    private fun memSummaryStatMb(dbg: Debug.MemoryInfo, key: String): Int {
        // A missing or non-numeric stat counts as 0; for example "153600" becomes 150.
        val raw = dbg.getMemoryStat(key)?.toLongOrNull() ?: 0L
        return (raw / 1024L).toInt()
    }

    private var hwCache: CodecProbe.HwSummary? = null

    /**
     * Cached only when HEVC or AVC support came back known, so a summary that learned nothing is
     * probed again on the next profile request.
     */
    private fun hwSummary(): CodecProbe.HwSummary {
        hwCache?.let { return it }
        val summary = CodecProbe.hwSummary()
        if (summary.hevc != null || summary.avc != null) {
            hwCache = summary
        }
        return summary
    }

    // ================================================================
    // getCodecProbe — pure process-memory cache + single-flight probe.
    // ================================================================
    private var codecProbeCache: Map<String, Any?>? = null
    private var codecProbeRunning = false
    private val codecProbeWaiting = ArrayList<MethodChannel.Result>()
    private val codecWorker: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "ApexCodecProbe").apply { isDaemon = true } }

    private fun codecProbeAsync(result: MethodChannel.Result) {
        // Only a successful probe is ever cached, so a cache hit is answered without touching the
        // worker.
        codecProbeCache?.let { replyProbe(result, it); return }
        // Queued before the running check, so a caller arriving mid-probe gets the same result as
        // the caller that started it.
        codecProbeWaiting.add(result)
        if (codecProbeRunning) return
        codecProbeRunning = true
        try {
            codecWorker.execute {
                val probe = try {
                    CodecProbe.probe(applicationContext)
                } catch (_: Throwable) {
                    // A throwing probe turns into this minimal not-ok map, so every waiter still
                    // gets a reply.
                    mapOf("v" to 1, "ok" to false)
                }
                runOnUiThread {
                    codecProbeRunning = false
                    // Results without ok == true are sent but not cached, so the next request
                    // probes again.
                    if (probe["ok"] == true) codecProbeCache = probe
                    // Copying and then clearing leaves the list empty for the next round before
                    // any reply is sent.
                    val waiters = ArrayList(codecProbeWaiting)
                    codecProbeWaiting.clear()
                    for (r in waiters) replyProbe(r, probe)
                }
            }
        } catch (_: Throwable) {
            // Reached when execute rejects the task, for example after the executor was shut down;
            // all queued callers get the fallback map.
            codecProbeRunning = false
            val waiters = ArrayList(codecProbeWaiting)
            codecProbeWaiting.clear()
            val fallback = mapOf<String, Any?>("v" to 1, "ok" to false)
            for (r in waiters) replyProbe(r, fallback)
        }
    }

    private fun replyProbe(result: MethodChannel.Result, probe: Map<String, Any?>) {
        try {
            result.success(probe)
        } catch (_: Throwable) {
        }
    }

    override fun onStop() {
        // runCatching keeps a bridge failure from skipping super.onStop, which the activity
        // lifecycle requires.
        runCatching { media3?.onHostStopped() }
        super.onStop()
    }

    override fun onDestroy() {
        // The bridge may also be shut down from cleanUpFlutterEngine with a different reason
        // string, and the order of the two depends on how the host tears down.
        runCatching { media3?.shutdown("activity-destroy") }
        // shutdown() rejects new tasks but lets a task already queued finish.
        runCatching { memWorker.shutdown() }
        runCatching { codecWorker.shutdown() }
        super.onDestroy()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        runCatching { media3?.shutdown("engine-detached") }
        super.cleanUpFlutterEngine(flutterEngine)
    }

    private fun nativePrefs(): SharedPreferences =
        getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE)

    /**
     * Any failure while reading the preferences is swallowed, leaving the renderer flag and log
     * level as they were.
     */
    private fun applyNativeTestFlags() {
        try {
            val p = nativePrefs()
            // A static flag, so it affects every Flutter renderer in the process.
            FlutterRenderer.debugForceSurfaceProducerGlTextures = p.getBoolean(PREF_SURFACE_TEX, false)
            // The verbose flag only ever raises the log level; clearing it does not lower the
            // level again.
            if (p.getBoolean(PREF_VERBOSE, false)) Log.setLogLevel(Log.VERBOSE)
        } catch (_: Exception) {
        }
    }

    /**
     * PREF_SURFACE_TEX and PREF_VERBOSE are the keys shared by setTestFlags and
     * applyNativeTestFlags within the NATIVE_PREFS file.
     */
    companion object {
        // Native test flag storage
        private const val NATIVE_PREFS = "apex_native"
        private const val PREF_SURFACE_TEX = "surfacetex"
        private const val PREF_VERBOSE = "verbose"
        private const val THREADS_TAG = "ApexThreads"
        // Memory summary cache lifetime.
        private const val MEM_CACHE_MS = 10_000L
    }
}
