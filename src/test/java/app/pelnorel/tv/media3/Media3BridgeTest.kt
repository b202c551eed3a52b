/*
 * Exercises the Media3 bridge through its method channel m and event channel ev, with media from
 * TestServer routes. Each test runs script steps that create a session, open a URL with a
 * mediaType and optional fields spliced into the open call, then drive or dispose it; replies come
 * from the newest reply line for a method, events through the events helper, and some outcomes
 * from the ApexMedia3 log. The tests cover capabilities, session replacement and disposal, parked
 * releases, live and VOD playback and errors, transport guards, surface views and host shutdown.
 */
package app.pelnorel.tv.media3

import android.view.WindowManager
import app.pelnorel.tv.PlayerTest
import app.pelnorel.tv.TestServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Jobs 14-18, 20 and 21: the Media3 bridge, through MainActivity and its channels. */
@RunWith(RobolectricTestRunner::class)
class Media3BridgeTest : PlayerTest() {

    /**
     * Takes the newest reply line for the method and keeps the JSON after the method name; it
     * throws if there is none.
     */
    private fun reply(method: String) = lines.last { it.startsWith("reply $m $method ") }.substringAfter("$method ")

    /**
     * Always session 1; extra is raw JSON that must begin with a comma.
     */
    private fun open(openId: Int, path: String, extra: String = "", type: String = "hls") =
        "call $m open {\"sessionId\":1,\"openId\":$openId,\"url\":\"${server.base}$path\",\"mediaType\":\"$type\"$extra}"

    private fun log(text: String) = ShadowLog.getLogsForTag("ApexMedia3").any { it.msg.contains(text) }

    @Test
    fun capabilitiesReportDecodersAndPassthrough() {
        run("hdmi 5,6 8\ncodec OMX.vendor.hevc.decoder video/hevc hw 3840 2160\ncall $m capabilities")
        script.waitFor { lines.any { it.startsWith("reply $m capabilities") } }
        val caps = JSONObject(reply("capabilities"))
        assertEquals(1, caps.getInt("vodApi"))
        val pt = caps.getJSONObject("passthrough")
        // Passthrough is expected for ac3 and eac3 but not dts, and the first video entry is the
        // hardware HEVC decoder with uhd30 set.
        assertTrue(pt.getBoolean("ac3") && pt.getBoolean("eac3") && !pt.getBoolean("dts"))
        val hevc = caps.getJSONArray("video").getJSONObject(0)
        assertTrue(hevc.getBoolean("hardware") && hevc.getBoolean("uhd30"))
    }

    @Test
    fun sessionsAreReplacedAndDisposedWithEventsQueuedUntilListen() {
        run("call $m create {}\ncall $m create {}\ncall $m dispose {\"sessionId\":2}")
        // The second create replaces the first, so it gets session 2 and texture 1; disposing 2
        // twice reports already only the second time.
        assertTrue(reply("create").startsWith("{\"graveyard\":0,\"sessionId\":2,\"textureId\":1}"))
        assertEquals("{\"already\":false,\"ms\":0,\"timedOut\":false}", reply("dispose"))
        run("call $m dispose {\"sessionId\":2}\nlisten $ev")
        assertEquals("{\"already\":true,\"ms\":0,\"timedOut\":false}", reply("dispose"))
        // Events sent before listen are queued and arrive on listen in order: hello, the teardown
        // of the replaced session, then that of session 2.
        val events = lines.filter { it.startsWith("event ") }.map { JSONObject(it.substringAfter("$ev ")) }
        assertEquals(listOf("hello", "teardown", "teardown"), events.map { it.getString("type") })
        assertEquals("replaced", events[1].getString("phase"))
        assertEquals(2, events[2].getInt("sessionId"))
    }

    @Test
    fun aTimedOutReleaseIsParkedAndReleasedLater() {
        // The route declares 200000 bytes, sends 50000 and holds the connection for 5 s, so the
        // load is still blocked when the session is disposed.
        server.routes["/stall.ts"] = { TestServer.Response(200, ByteArray(200_000), mapOf("Content-Type" to "video/mp2t"), cut = 50_000, stallMs = 5_000) }
        run("call $m create {\"releaseTimeoutMs\":100}\n${open(1, "/stall.ts", type = "progressive")}")
        script.waitFor { server.requests.isNotEmpty() }
        run("wait 300\ncall $m dispose {\"sessionId\":1}")
        // With a 100 ms release timeout, the dispose after 300 ms times out and the session is
        // parked, which the next create reports as graveyard 1; once the stall ends after about 5
        // s, the log shows it released.
        assertTrue(JSONObject(reply("dispose")).getBoolean("timedOut"))
        run("call $m create {}")
        assertEquals(1, JSONObject(reply("create")).getInt("graveyard"))
        run("wait 5100")
        assertTrue(log("unparked sid=1"))
    }

    @Test
    fun liveOpenSendsHeadersPlaysAndChecksModes() {
        var sequence = 0
        server.routes["/live/ch.m3u8"] = { TestServer.Response(TestServer.playlist(6, sequence = sequence++, end = false)) }
        // Once the JSON is decoded the Bad header's value holds a newline, and the server is
        // expected never to see that header, while the user agent and X-Token arrive as given.
        run(
            """
            listen $ev
            call $m create {}
            ${open(7, "/live/ch.m3u8", ",\"userAgent\":\"TV/1\",\"headers\":{\"X-Token\":\"t\",\"Bad\":\"a\\nb\"},\"muted\":true")}
            """,
        )
        script.waitFor { events("stats").isNotEmpty() }
        // On the playing live session: stats, a setVolume without volume, an open with a start
        // position and one as dash, then stop; both opens are refused, one as MODE_MISMATCH and
        // one as BAD_ARGS, and every stats event keeps openId 7.
        run(
            """
            call $m stats {"sessionId":1}
            call $m setVolume {"sessionId":1}
            ${open(8, "/live/ch.m3u8", ",\"startPositionMs\":5")}
            ${open(8, "/live/ch.m3u8", type = "dash")}
            call $m stop {"sessionId":1}
            """,
        )
        // The first request is the first playlist fetch; TestServer lowercases header names.
        val request = server.requests.first()
        assertEquals("TV/1", request.headers["user-agent"])
        assertEquals("t", request.headers["x-token"])
        assertFalse(request.headers.containsKey("bad"))
        assertTrue(events("state").any { it.getString("state") == "ready" && it.getBoolean("isPlaying") })
        assertTrue(events("stats").isNotEmpty() && events("stats").all { it.getInt("openId") == 7 })
        assertEquals("ready", JSONObject(reply("stats")).getString("state"))
        assertTrue(lines.contains("error $m setVolume BAD_ARGS setVolume needs volume"))
        assertTrue(lines.any { it.startsWith("error $m open MODE_MISMATCH") })
        assertTrue(lines.any { it.startsWith("error $m open BAD_ARGS") })
        assertEquals("idle", events("state").last().getString("state"))
    }

    @Test
    fun liveErrorsCarryCodeCategoryAndHttpStatus() {
        run("listen $ev\ncall $m create {}\n${open(1, "/live/gone.m3u8")}")
        script.waitFor(20_000, 100) { events("error").isNotEmpty() }
        val e = events("error").single()
        // 2004 is the Media3 code for a bad HTTP status; five requests reach the server by the
        // time the single error event arrives.
        assertEquals(2004, e.getInt("code"))
        assertEquals("http", e.getString("category"))
        assertEquals(404, e.getInt("httpStatus"))
        assertEquals(5, server.requests.size)
    }

    @Test
    fun vodOpensAtTheStartPositionAndFollowsTheControls() {
        server.routes["/vod/movie.m3u8"] = { TestServer.Response(TestServer.playlist(10)) }
        run(
            """
            listen $ev
            call $m create {"mode":"vod"}
            ${open(1, "/vod/movie.m3u8", ",\"startPositionMs\":4000,\"playWhenReady\":false")}
            """,
        )
        script.waitFor { events("state").any { it.getString("state") == "ready" } }
        val timeline = events("timeline").single()
        // Ten 2 s segments give a 20000 ms timeline.
        assertEquals(20000, timeline.getInt("durationMs"))
        assertTrue(timeline.getBoolean("seekable") && !timeline.getBoolean("dynamic"))
        assertEquals(4000, events("position").last().getInt("positionMs"))
        val window = script.controller.get().window
        // Opened paused at 4 s, the window does not keep the screen on; after play and 1 s the
        // position is near 5000 ms and the flag is set.
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        run("call $m play {\"sessionId\":1}\nwait 1000\ncall $m getPosition {\"sessionId\":1}")
        assertTrue(JSONObject(reply("getPosition")).getInt("positionMs") in 4900..5100)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        run("call $m seekTo {\"sessionId\":1,\"positionMs\":9000,\"mode\":\"previousSync\"}\ncall $m seekTo {\"sessionId\":1,\"positionMs\":9100,\"mode\":\"closestSync\"}")
        // With 2 s segments, 9000 ms goes back to the sync point at 8000, and 9100 is 900 from
        // 10000 but 1100 from 8000, so the closest is 10000.
        assertEquals(listOf(8000, 10000), events("seek").map { it.getInt("toMs") })
        run("call $m setSpeed {\"sessionId\":1,\"speed\":3}\ncall $m seekTo {\"sessionId\":1,\"positionMs\":99000}\nwait 1000")
        // A speed of 3 is capped at 2.0, and a seek past the 20 s end completes playback once and
        // clears keep-screen-on.
        assertEquals("{\"speed\":2.0}", reply("setSpeed"))
        assertEquals(2.0, events("speed").single().getDouble("speed"), 0.0)
        assertEquals(1, events("completed").size)
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        run("call $m pause {\"sessionId\":1}")
        assertFalse(events("state").last().getBoolean("playWhenReady"))
    }

    @Test
    fun vodTransportGuardsReportTheSourceAndRefuseBadRanges() {
        val body = ByteArray(100_000)
        // Only the first request, the one without a Range header, is cut at 30000 bytes; the
        // follow-up with Range again gets a 200 and the whole body, reported as rangeIgnored at
        // that byte position.
        server.routes["/vod/a.mp4"] = { r ->
            val first = r.headers["range"] == null
            TestServer.Response(200, body, mapOf("Content-Type" to "video/mp4", "Accept-Ranges" to "bytes"), cut = if (first) 30_000 else -1)
        }
        // With Accept-Ranges none the test expects a single request and error 2008, the Media3
        // read-position-out-of-range code.
        server.routes["/vod/none.mp4"] = { TestServer.Response(200, body, mapOf("Content-Type" to "video/mp4", "Accept-Ranges" to "none"), cut = 30_000) }
        // An HTML page gives 2003, the Media3 code for an invalid HTTP content type.
        server.routes["/vod/page.mp4"] = { TestServer.Response("<html/>", "text/html") }
        run(
            """
            listen $ev
            call $m create {"mode":"vod"}
            ${open(1, "/vod/a.mp4", type = "progressive")}
            """,
        )
        script.waitFor { events("rangeIgnored").isNotEmpty() }
        run(open(2, "/vod/none.mp4", ",\"loadRetry\":1", type = "progressive"))
        script.waitFor { events("error").isNotEmpty() }
        run(open(3, "/vod/page.mp4", ",\"loadRetry\":0", type = "progressive"))
        script.waitFor { events("error").size == 2 }
        // The first source event carries the headers of the first a.mp4 response.
        val source = events("source").first()
        assertEquals("bytes", source.getString("acceptRanges"))
        assertEquals(100_000, source.getInt("contentLength"))
        assertEquals("video/mp4", source.getString("contentType"))
        val ignored = events("rangeIgnored").single()
        assertEquals(30_000, ignored.getInt("positionBytes"))
        val errors = events("error")
        assertEquals(listOf(2, 3), errors.map { it.getInt("openId") })
        assertEquals(listOf(2008, 2003), errors.map { it.getInt("code") })
        assertEquals(1, server.requests.count { it.path == "/vod/none.mp4" })
    }

    @Test
    fun surfaceViewAttachesToTheSessionByTextureIdAndDetaches() {
        // The first session's texture id is 0, so view 3 attaches to it, while view 4, asking for
        // texture 9, is created unattached.
        run("call $m create {}\nview app.pelnorel.tv/media3_surface 3 {\"textureId\":0}\nview app.pelnorel.tv/media3_surface 4 {\"textureId\":9}")
        assertTrue(lines.contains("view 3 android.widget.FrameLayout"))
        assertTrue(log("surfaceview created attached=true") && log("surfaceview created attached=false"))
        assertTrue(log("surfaceview-attach sid=1"))
        run("dispose-view 3")
        assertTrue(log("surfaceview-detach sid=1"))
    }

    @Test
    fun hostStopAndDestroyShutTheBridgeDown() {
        // stop sends hostStopped; destroy tears the bridge down with phase activity-destroy, after
        // which create and capabilities calls error with SHUTDOWN.
        run("listen $ev\ncall $m create {}\nstop")
        assertEquals(1, events("hostStopped").size)
        run("destroy\ncall $m create {}\ncall $m capabilities {}")
        assertEquals("activity-destroy", events("teardown").single().getString("phase"))
        assertTrue(lines.contains("error $m create SHUTDOWN media3 bridge is shut down"))
        assertTrue(lines.contains("error $m capabilities SHUTDOWN media3 bridge is shut down"))
    }
}
