/*
 * Checks the device channel by running script steps that set up the emulated device and make Dart
 * calls, with every line the script reports kept in order in lines. Results are read back by
 * filtering those lines for this channel's reply, notImplemented or error prefix and parsing the
 * rest as JSON. call goes through a script step, while callNow posts straight to the messenger, so
 * a test can tell a synchronous reply from one that needs a looper turn; the caching tests use
 * this to see whether a cache answered.
 */
package app.pelnorel.tv

import android.content.Context
import app.pelnorel.tv.start.DartScript
import io.flutter.embedding.engine.renderer.FlutterRenderer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.Collections

/** Jobs 1-8: the device channel, through MainActivity as the start runs it. */
@RunWith(RobolectricTestRunner::class)
class DeviceChannelTest {
    /**
     * A synchronized list, so lines added by the script's callback and the filters the test runs
     * share one lock.
     */
    private val lines: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Lazy, so the script is built on first use inside a test method.
     */
    private val script by lazy { DartScript { lines.add(it) } }
    private val ch = "app.pelnorel.tv/device_id"

    private fun call(method: String, args: String = "") = script.run("call $ch $method $args")

    /** A Dart call without the looper turn the script step adds: only a synchronous reply is counted. */
    private fun callNow(method: String) = script.engine.dartExecutor.binaryMessenger.call(ch, method, null)

    /**
     * Keeps the text after the method name, the reply encoded as JSON; for the Android id below
     * that is the quoted "a1b2", not a1b2.
     */
    private fun replies(method: String) = lines.filter { it.startsWith("reply $ch $method ") }.map { it.substringAfter("$method ") }

    /**
     * Parses the newest reply for the method; last() throws when none has arrived yet.
     */
    private fun reply(method: String) = JSONObject(replies(method).last())

    @Test
    fun androidIdNoBackupDirAndUnknownMethods() {
        script.run("secure android_id a1b2")
        call("getAndroidId")
        call("getNoBackupDir")
        call("getSerial")
        assertEquals("\"a1b2\"", replies("getAndroidId").single())
        // filed under the application id, not R's namespace
        assertTrue(replies("getNoBackupDir").single().let { it.contains("app.klyroplayer.tv") && it.endsWith("/no_backup\"") })
        // A method the channel does not handle shows up as a notImplemented line rather than a
        // reply.
        assertTrue(lines.contains("notImplemented $ch getSerial"))
    }

    @Test
    fun deviceProfileReportsVersionRoleAndHardware() {
        script.run(
            """
            feature android.software.leanback
            memory 2048 512
            build MANUFACTURER=Amazon MODEL=sdk_gphone64_x86_64
            codec OMX.vendor.hevc.decoder video/hevc hw 3840 2160
            codec c2.android.avc.decoder video/avc sw
            call $ch getDeviceProfile
            """.trimIndent(),
        )
        // The expected profile follows the steps above: 2048 total memory, the 3840x2160 hardware
        // HEVC decoder for all three HEVC flags, and the emulator model name as the first tell.
        val p = reply("getDeviceProfile")
        assertEquals("2.4.0", p.getString("appVersionName"))
        assertEquals(26, p.getInt("appBuild"))
        assertTrue(p.getBoolean("isTv") && p.getBoolean("isFireTv"))
        assertEquals(2048, p.getInt("totalMemMb"))
        assertTrue(p.getBoolean("hwHevc") && p.getBoolean("hwHevc4k") && p.getBoolean("canHwDecode4kHevc"))
        // a software-only AVC decoder is no hardware support
        assertFalse(p.getBoolean("hwAvc"))
        assertEquals("build.model:gphone", p.getJSONArray("emuTells").getString(0))
    }

    @Test
    fun displayInfoReportsDensityWindowAndTheLargestMode() {
        script.run("display 1920x1080@60 3840x2160@50 2560x1080@60")
        call("getDisplayInfo")
        val d = reply("getDisplayInfo")
        assertTrue(d.getDouble("density") > 0 && d.getInt("winW") > 0)
        // The expected current mode is the first one listed, 1920 at 60 Hz, and the largest is
        // 3840x2160 even though its rate is only 50.
        assertEquals(listOf(1920, 60.0, 3840, 2160), listOf(d.getInt("modeW"), d.getDouble("hz"), d.getInt("maxModeW"), d.getInt("maxModeH")))
    }

    @Test
    fun codecProbeIsSingleFlightAndCachedOnceOk() {
        script.run("codec OMX.vendor.avc.decoder video/avc hw")
        callNow("getCodecProbe")
        callNow("getCodecProbe")
        // No reply is counted right after two direct calls, so the probe answers asynchronously;
        // the two later replies being equal shows both callers got one result.
        assertEquals(0, replies("getCodecProbe").size)
        script.waitFor { replies("getCodecProbe").size == 2 }
        val first = replies("getCodecProbe")
        assertEquals(2, first.size)
        assertEquals(first[0], first[1])
        assertTrue(first[0].contains("\"name\":\"OMX.vendor.avc.decoder\""))
        // cached: answered at once, without the decoder added since
        script.run("codec OMX.vendor.hevc.decoder video/hevc hw")
        callNow("getCodecProbe")
        assertEquals(first[0], replies("getCodecProbe")[2])
    }

    @Test
    fun memSummaryIsCachedForTenSeconds() {
        callNow("memSummary")
        assertEquals(0, replies("memSummary").size)
        script.waitFor { replies("memSummary").size == 1 }
        assertTrue(reply("memSummary").has("totalPssMb"))
        // After 9800 ms the summary is still under ten seconds old, so the next call is answered
        // at once; after 200 ms more the cache no longer answers and the third reply needs a
        // looper turn.
        script.run("wait 9800")
        callNow("memSummary")
        assertEquals(2, replies("memSummary").size)
        script.run("wait 200")
        callNow("memSummary")
        assertEquals(2, replies("memSummary").size)
        script.waitFor { replies("memSummary").size == 3 }
        assertEquals(3, replies("memSummary").size)
    }

    @Test
    fun testFlagsAreStoredAndApplied() {
        call("setTestFlags", """{"surfaceTexture":true,"verbose":true}""")
        assertEquals("null", replies("setTestFlags").single())
        assertTrue(FlutterRenderer.debugForceSurfaceProducerGlTextures)
        assertEquals(io.flutter.Log.VERBOSE, io.flutter.Log.getLogLevel())
        // Both flags are also stored in the apex_native preferences, and an empty object turns the
        // renderer flag off again.
        val prefs = script.controller.get().getSharedPreferences("apex_native", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("surfacetex", false) && prefs.getBoolean("verbose", false))
        call("setTestFlags", "{}")
        assertFalse(FlutterRenderer.debugForceSurfaceProducerGlTextures)
    }

    @Test
    fun dumpThreadsOnlyWhenVerboseWithACleanReason() {
        call("dumpThreads", """{"reason":"seek start!"}""")
        // Without the verbose flag the dump is skipped and answered at once with zero threads.
        assertEquals(0, reply("dumpThreads").getInt("threads"))
        call("setTestFlags", """{"verbose":true}""")
        call("dumpThreads", """{"reason":"seek start!"}""")
        script.waitFor { replies("dumpThreads").size == 2 }
        assertTrue(reply("dumpThreads").getInt("threads") > 0)
        // The reason is logged with its space and exclamation mark replaced by underscores, and a
        // missing reason is logged as na.
        assertTrue(ShadowLog.getLogsForTag("ApexThreads").any { it.msg.startsWith("reason=seek_start_ threads=") })
        call("dumpThreads")
        script.waitFor { replies("dumpThreads").size == 3 }
        assertTrue(ShadowLog.getLogsForTag("ApexThreads").any { it.msg.startsWith("reason=na ") })
    }
}
