// The start: MainActivity under Robolectric, with this runner playing the Dart side from a script.
// mvn -q test -Dtest=ScriptRunner -Dscript=examples/device.script -Dsurefire.failIfNoSpecifiedTests=false
package app.pelnorel.tv.start

import android.app.ActivityManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecInfo.CodecProfileLevel.*
import android.media.MediaFormat
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.Display
import app.pelnorel.tv.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.DartSide
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.internal.DisplayConfig
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class ScriptRunner {
    @Test
    fun run() {
        val path = System.getProperty("script").orEmpty()
        require(path.isNotBlank()) { "no script: pass -Dscript=FILE" }
        val file = File(path).takeIf { it.isAbsolute } ?: File(System.getProperty("basedir") ?: ".", path)
        DartScript { println(it) }.run(file.readText())
    }
}

/** The Dart side: starts MainActivity, performs script steps on it and hands each printed line to [out]. */
class DartScript(out: (String) -> Unit) {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val engine: FlutterEngine = checkNotNull(controller.get().getFlutterEngine()) { "no engine after setup" }
    private val printer = Printer(out)
    private var stopped = false
    private val space = Regex("\\s+")
    private val modeSpec = Regex("(\\d+)x(\\d+)@([0-9.]+)")

    init {
        engine.dartExecutor.binaryMessenger.dartSide = printer
        idle()
    }

    fun run(script: String) {
        for (raw in script.lines()) {
            val line = stripComment(raw).trim()
            if (line.isEmpty()) continue
            try {
                step(line)
                idle()
            } catch (t: Throwable) {
                System.err.println("step failed: $line: $t")
            }
        }
    }

    private fun step(line: String) {
        val head = line.split(space, limit = 2)
        val rest = head.getOrElse(1) { "" }
        val messenger = engine.dartExecutor.binaryMessenger
        when (head[0]) {
            "call" -> rest.split(space, limit = 3).let { messenger.call(it[0], it[1], parseJson(it.getOrNull(2))) }
            "listen" -> messenger.listen(rest)
            "cancel" -> messenger.cancel(rest)
            "view" -> rest.split(space, limit = 3).let {
                val id = it[1].toInt()
                val view = engine.platformViewsController.createView(it[0], id, parseJson(it.getOrNull(2)))
                printer.out("view $id ${view.getView().javaClass.name}")
            }
            "dispose-view" ->
                if (!engine.platformViewsController.disposeView(rest.toInt())) System.err.println("no view $rest")
            "wait" -> waitMs(rest.toLong())
            "stop" -> stop()
            "destroy" -> { stop(); controller.destroy() }
            "codec" -> codec(rest.split(space))
            "build" -> rest.split(space).forEach { build(it) }
            "hdmi" -> rest.split(space).let { hdmi(it[0], it[1].toInt()) }
            "secure" -> rest.split(space, limit = 2).let { Settings.Secure.putString(controller.get().contentResolver, it[0], it[1]) }
            "feature" -> shadowOf(controller.get().packageManager).setSystemFeature(rest, true)
            "memory" -> memory(rest.split(space))
            "display" -> display(rest.split(space))
            else -> System.err.println("unknown step: $line")
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper for [ms] of clock in slices, giving background threads real time between
     * them: while a player's loader works, the clock runs no faster than real time, as on a device.
     */
    fun waitMs(ms: Long, sliceMs: Long = 10) {
        var left = ms
        while (left > 0) {
            val slice = minOf(sliceMs, left)
            val until = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(slice)
            shadowOf(Looper.getMainLooper()).idleFor(slice, TimeUnit.MILLISECONDS)
            do Thread.sleep(2) while (loading() && System.nanoTime() < until)
            left -= sliceMs
        }
    }

    /** A stand-in player's loader thread is running or blocked, not waiting for work. */
    private fun loading() = Thread.getAllStackTraces().keys.any {
        it.name == "StandInLoader" && (it.state == Thread.State.RUNNABLE || it.state == Thread.State.BLOCKED)
    }

    /** Runs the main looper in slices until [done] holds or [maxMs] of clock have passed. */
    fun waitFor(maxMs: Long = 5_000, sliceMs: Long = 10, done: () -> Boolean) {
        var left = maxMs
        while (!done() && left > 0) {
            waitMs(sliceMs, sliceMs)
            left -= sliceMs
        }
    }

    private fun stop() {
        if (!stopped) controller.stop()
        stopped = true
    }

    private fun codec(p: List<String>) {
        val (name, mime, kind) = p
        require(kind == "hw" || kind == "sw") { "codec kind is hw or sw: $kind" }
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
        if (!mime.startsWith("audio/")) {
            // the keys a device's codec list gives: sizes, 16x16 blocks up to 60 fps at the max size
            val w = p.getOrNull(3)?.toInt() ?: 1920
            val h = p.getOrNull(4)?.toInt() ?: 1080
            val blocks = ((w + 15) / 16) * ((h + 15) / 16)
            format.setInteger(MediaFormat.KEY_WIDTH, w)
            format.setInteger(MediaFormat.KEY_HEIGHT, h)
            format.setString("size-range", "16x16-${(w + 15) / 16 * 16}x${(h + 15) / 16 * 16}")
            format.setString("block-size", "16x16")
            format.setString("alignment", "2x2")
            format.setString("block-count-range", "1-$blocks")
            format.setString("blocks-per-second-range", "1-${blocks * 60}")
            format.setString("frame-rate-range", "1-60")
            format.setString("bitrate-range", "1-200000000")
            // Android bounds the sizes by the profile levels: AVC and HEVC get levels that cover W x H at 60 fps
            val big = w * h > 1920 * 1088
            val levels = when (mime) {
                "video/avc" -> listOf(AVCProfileBaseline, AVCProfileMain, AVCProfileHigh).map { it to if (big) AVCLevel52 else AVCLevel42 }
                "video/hevc" -> listOf(HEVCProfileMain, HEVCProfileMain10).map { it to if (big) HEVCMainTierLevel51 else HEVCMainTierLevel41 }
                else -> emptyList()
            }
            caps.setProfileLevels(levels.map { (p, l) -> CodecProfileLevel().apply { profile = p; level = l } }.toTypedArray())
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        }
        val hw = kind == "hw"
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setIsHardwareAccelerated(hw).setIsSoftwareOnly(!hw).setIsVendor(hw)
                .setCapabilities(caps.build()).build(),
        )
    }

    private fun build(kv: String) {
        val (field, value) = kv.split("=", limit = 2)
        val v: Any = if (field == "SUPPORTED_ABIS") value.split(",").toTypedArray() else value
        ReflectionHelpers.setStaticField(Build::class.java, field, v)
    }

    private fun hdmi(encodings: String, maxChannels: Int) {
        val intent = Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
            .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
            .putExtra(AudioManager.EXTRA_ENCODINGS, encodings.split(",").map { it.trim().toInt() }.toIntArray())
            .putExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, maxChannels)
        @Suppress("DEPRECATION")
        controller.get().applicationContext.sendStickyBroadcast(intent)
    }

    private fun memory(p: List<String>) {
        val mb = 1024L * 1024L
        val info = ActivityManager.MemoryInfo().apply {
            totalMem = p[0].toLong() * mb
            availMem = p[1].toLong() * mb
            lowMemory = p.getOrNull(2) == "low"
        }
        shadowOf(controller.get().getSystemService(ActivityManager::class.java)).setMemoryInfo(info)
    }

    /** The default display's supported modes, WxH@HZ each; the first is the current one. */
    private fun display(specs: List<String>) {
        val modes = specs.mapIndexed { i, spec ->
            val (w, h, hz) = requireNotNull(modeSpec.matchEntire(spec)) { "display mode is WxH@HZ: $spec" }.destructured
            Display.Mode(i + 1, w.toInt(), h.toInt(), hz.toFloat())
        }.toTypedArray()
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, *modes)
        // the shadow sets the current mode only through its package-private changeDisplay
        val current = Consumer<DisplayConfig> { it.supportedModes = modes; it.modeId = modes[0].modeId }
        ReflectionHelpers.callStaticMethod<Unit>(
            ShadowDisplayManager::class.java, "changeDisplay",
            ClassParameter.from(Int::class.javaPrimitiveType, Display.DEFAULT_DISPLAY),
            ClassParameter.from(Consumer::class.java, current),
        )
    }

    /** A `#` at the start or after a space, outside a JSON string, starts a comment. */
    private fun stripComment(line: String): String {
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (quoted && c == '\\') i++
            else if (c == '"') quoted = !quoted
            else if (!quoted && c == '#' && (i == 0 || line[i - 1].isWhitespace())) return line.substring(0, i)
            i++
        }
        return line
    }

    private fun parseJson(text: String?): Any? = text?.let { plain(JSONTokener(it).nextValue()) }

    /** org.json values as the standard codec hands them over: HashMap, ArrayList, Int, Long, Double. */
    private fun plain(v: Any?): Any? = when (v) {
        null, JSONObject.NULL -> null
        is JSONObject -> HashMap<String, Any?>().also { m -> v.keys().forEach { k -> m[k] = plain(v.get(k)) } }
        is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until v.length()) l.add(plain(v.get(i))) }
        is Int, is Double, is String, is Boolean -> v
        is Long -> if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else v
        is Number -> v.toString().toLongOrNull()?.let { plain(it) } ?: v.toDouble()
        else -> v
    }

    /** Prints what the Dart side receives, one line each, as it arrives (from any thread). */
    private class Printer(private val sink: (String) -> Unit) : DartSide {
        fun out(s: String) = synchronized(this) { sink(s) }

        override fun reply(channel: String, method: String, result: Any?) = out("reply $channel $method ${json(result)}")

        override fun error(channel: String, method: String, code: String, message: String?, details: Any?) =
            out("error $channel $method $code $message")

        override fun notImplemented(channel: String, method: String) = out("notImplemented $channel $method")

        override fun invoke(channel: String, method: String, arguments: Any?) =
            out("invoke $channel $method ${json(arguments)}")

        override fun event(channel: String, event: Any?) = out("event $channel ${json(event)}")

        override fun eventError(channel: String, code: String, message: String?, details: Any?) =
            out("eventError $channel $code $message")

        override fun endOfStream(channel: String) = out("endOfStream $channel")

        /** JSON with map keys sorted; a value the standard codec could not carry throws, as the codec would. */
        fun json(v: Any?): String = when (v) {
            // Unlike the standard codec, which also encodes any CharSequence and a BigInteger,
            // this throws for them as unsupported values.
            null, is Boolean, is Int, is Long, is Double -> v.toString()
            is Byte, is Short -> v.toString()
            is Float -> v.toDouble().toString()
            is String -> quote(v)
            is Map<*, *> -> v.entries.sortedBy { it.key.toString() }
                .joinToString(",", "{", "}") { (k, x) -> (if (k is String) quote(k) else quote(json(k))) + ":" + json(x) }
            is List<*> -> v.joinToString(",", "[", "]") { json(it) }
            is ByteArray -> json(v.toList())
            is IntArray -> json(v.toList())
            is LongArray -> json(v.toList())
            is FloatArray -> json(v.toList())
            is DoubleArray -> json(v.toList())
            else -> throw IllegalArgumentException("Unsupported value: '$v' of type '${v.javaClass.name}'")
        }

        private fun quote(s: String): String = buildString {
            append('"')
            for (c in s) when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c == '\n' -> append("\\n")
                c == '\t' -> append("\\t")
                c == '\r' -> append("\\r")
                c < ' ' -> append(String.format("\\u%04x", c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}
