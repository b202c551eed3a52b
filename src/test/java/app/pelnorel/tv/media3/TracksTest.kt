/*
 * Drives whole playback sessions through MainActivity with PlayerTest's script. A TestServer
 * serves an HLS master with two audio renditions, a WebVTT track and two video variants, and fake
 * decoders are registered. Each test then reads the reply, error and event lines the script
 * collects, covering the legacy player-view channel, live and VOD sessions opened with create and
 * open calls, revision-checked track selection, cue output and the video decoder selectors.
 */
package app.pelnorel.tv.media3

import app.pelnorel.tv.PlayerTest
import app.pelnorel.tv.TestServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList

/** Jobs 12, 16, 19 and 22: tracks, selections, decoders and subtitles, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class TracksTest : PlayerTest() {

    /**
     * Runs before each test, so routes and the decoder list exist before any open fetches the
     * playlist or chooses decoders.
     */
    @Before
    fun serve() {
        // English is the default stereo rendition and Deutsch is six-channel; only the 720p
        // variant declares a frame rate, and only its media playlist, v720.m3u8, gets a route.
        server.routes["/show/master.m3u8"] = {
            TestServer.Response(
                """
                #EXTM3U
                #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="English",LANGUAGE="en",DEFAULT=YES,CHANNELS="2"
                #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="a",NAME="Deutsch",LANGUAGE="de",CHANNELS="6"
                #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="s",NAME="English CC",LANGUAGE="en",URI="subs.vtt"
                #EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,FRAME-RATE=25,CODECS="avc1.64001f,mp4a.40.2",AUDIO="a"
                v720.m3u8
                #EXT-X-STREAM-INF:BANDWIDTH=6000000,RESOLUTION=1920x1080,CODECS="avc1.640028,mp4a.40.2",AUDIO="a"
                v1080.m3u8
                """.trimIndent(),
            )
        }
        server.routes["/show/v720.m3u8"] = { TestServer.Response(TestServer.playlist(5)) }
        // Cues 100 ms apart; the second carries italic tags, a space and a zero-width space that
        // must come out as B line.
        server.routes["/show/subs.vtt"] = {
            TestServer.Response("WEBVTT\n\n00:01.000 --> 00:01.100\nA\n\n00:01.100 --> 00:03.000\n<i>B</i> \u200Bline\n", "text/vtt")
        }
        // Software AVC is listed before hardware AVC, so selectors that prefer hardware have to
        // reorder; AAC has only a software decoder.
        script.run("codec c2.android.avc.decoder video/avc sw\ncodec OMX.vendor.avc.decoder video/avc hw\ncodec c2.android.aac.decoder audio/mp4a-latm sw")
    }

    private fun open(session: Int, extra: String = "") =
        "call $m open {\"sessionId\":$session,\"openId\":1,\"url\":\"${server.base}/show/master.m3u8\",\"mediaType\":\"hls\"$extra}"

    @Test
    fun legacyViewListsSelectsAndClearsTracks() {
        val ch = "exo_player_view_1"
        run(
            """
            view exo_player_view 1
            call $ch play {"url":"${server.base}/show/master.m3u8","isLive":false}
            """,
        )
        script.waitFor { lines.any { it.contains("\"event\":\"ready\"") } }
        // Group 2 track 0 is expected to switch audio to Deutsch, group 1 track 3 lies outside its
        // group, and clearing overrides returns to the default English.
        run(
            """
            call $ch getTracks {}
            call $ch selectTrack {"groupIndex":2,"trackIndex":0}
            call $ch selectTrack {"groupIndex":1,"trackIndex":3}
            call $ch getTracks {}
            call $ch clearTrackOverrides {}
            call $ch getTracks {}
            """,
        )
        val tracks = lines.filter { it.startsWith("reply $ch getTracks ") }.map { JSONObject(it.substringAfter("getTracks ")) }
        fun selected(t: JSONObject) = (0 until t.getJSONArray("audio").length()).map { t.getJSONArray("audio").getJSONObject(it) }
            .filter { it.getBoolean("isSelected") }.map { it.getString("label") }
        assertEquals(listOf("English", "Deutsch", "English"), tracks.map { selected(it).single() })
        assertEquals("English CC", tracks[0].getJSONArray("subtitle").getJSONObject(0).getString("label"))
        assertTrue(lines.contains("reply $ch selectTrack true"))
        // an index outside its group is an error and leaves the selection as it was
        assertTrue(lines.any { it.startsWith("error $ch selectTrack error ") })
    }

    @Test
    fun liveOpenReportsTracksDecodersOutputAndCounters() {
        run("listen $ev\ncall $m create {\"videoSelector\":\"hwFirst\"}\n${open(1)}")
        script.waitFor { events("firstFrame").isNotEmpty() }
        run("wait 2000")
        val tracks = events("tracks").last()
        assertEquals(2, tracks.getJSONArray("video").length())
        assertTrue(tracks.getJSONArray("video").getJSONObject(0).getBoolean("selected"))
        assertEquals("en", tracks.getJSONArray("audio").getJSONObject(0).getString("language"))
        assertEquals(listOf("OMX.vendor.avc.decoder", "c2.android.aac.decoder"), events("decoder").map { it.getString("name") })
        assertEquals(1280, events("videoSize").single().getInt("width"))
        assertEquals(1, events("firstFrame").size)
        val stats = events("stats").last()
        assertEquals(1, stats.getInt("decoderInits"))
        assertTrue(stats.getInt("renderedTotal") in 25..60)
    }

    @Test
    fun vodTracksFollowSelectionsWithRevisionsAndCues() {
        // playWhenReady false keeps the VOD session paused, so the track changes and their
        // revisions happen before playback.
        run(
            """
            listen $ev
            call $m create {"mode":"vod"}
            ${open(1, ",\"playWhenReady\":false")}
            """,
        )
        script.waitFor { events("tracks").isNotEmpty() }
        // Expected trace: rev 1 audio group 2 applies (rev 2); rev 1 text is then stale; audio at
        // text group 3 and at group 9 fail as UNSUPPORTED_TRACK; rev 2 text group 3 applies (rev
        // 3); disabling text gives rev 4.
        run(
            """
            call $m selectAudioTrack {"sessionId":1,"rev":1,"group":2,"index":0}
            call $m selectTextTrack {"sessionId":1,"rev":1,"group":3,"index":0}
            call $m selectAudioTrack {"sessionId":1,"group":3,"index":0}
            call $m selectAudioTrack {"sessionId":1,"group":9,"index":0}
            call $m selectTextTrack {"sessionId":1,"rev":2,"group":3,"index":0}
            wait 1000
            call $m play {"sessionId":1}
            wait 2500
            call $m setTextEnabled {"sessionId":1,"enabled":false}
            call $m seekTo {"sessionId":1,"positionMs":1000}
            wait 500
            """,
        )
        val tracks = events("tracks")
        // A tracks event comes at open (rev 1) and after each applied change, so the failed calls
        // add no revision.
        assertEquals(listOf(1, 2, 3, 4), tracks.map { it.getInt("rev") })
        assertTrue(tracks[1].getJSONArray("audio").getJSONObject(1).getBoolean("selected"))
        assertTrue(tracks[2].getJSONArray("text").getJSONObject(0).getBoolean("selected"))
        assertFalse(tracks[3].getJSONArray("text").getJSONObject(0).getBoolean("selected"))
        assertEquals(1, lines.count { it == "error $m selectTextTrack STALE_TRACKS STALE_TRACKS" })
        assertEquals(2, lines.count { it == "error $m selectAudioTrack UNSUPPORTED_TRACK UNSUPPORTED_TRACK" })
        val cues = events("cues")
        assertEquals(listOf("A", "B line", ""), cues.map { it.getString("text") })
        // the second cue came 100 ms after the first: held back to the 120 ms gap
        assertEquals(120L, cues[1].getLong("tMs") - cues[0].getLong("tMs"))
    }

    @Test
    fun videoSelectorsPickTheDecoder() {
        // Creates a new player per call with its own session id, waits for that session's two
        // decoder events, video and audio, and returns the latest video decoder name.
        fun pick(session: Int, selector: String): String {
            run("call $m create {\"videoSelector\":\"$selector\"}\nlisten $ev\n${open(session)}")
            script.waitFor { events("decoder").count { it.getInt("sessionId") == session } == 2 }
            return events("decoder").last { it.getString("kind") == "video" }.getString("name")
        }
        // hwOnly and hwFirst both reach the hardware decoder; default keeps list order and takes
        // the software one listed first.
        val picks = listOf("hwOnly", "hwFirst", "default").mapIndexed { i, sel -> pick(i + 1, sel) }
        assertEquals(listOf("OMX.vendor.avc.decoder", "OMX.vendor.avc.decoder", "c2.android.avc.decoder"), picks)
        // the first decoder listed that supports the 1280x720 track, not merely the first listed
        ShadowMediaCodecList.reset()
        run("codec c2.android.avc.decoder video/avc sw 640 360\ncodec OMX.vendor.avc.decoder video/avc hw\ncodec c2.android.aac.decoder audio/mp4a-latm sw")
        assertEquals("OMX.vendor.avc.decoder", pick(4, "default"))
        // Building the renderers for these sessions must log that the FFmpeg audio library is
        // unavailable.
        assertTrue(ShadowLog.getLogsForTag("ApexRenderers").any { it.msg == "FFmpeg audio library not available" })
    }

    @Test
    fun hwStrictWithoutHardwareIsADecoderInitError() {
        // With only a software AVC decoder listed, hwStrict has no video decoder to use.
        ShadowMediaCodecList.reset()
        run("codec c2.android.avc.decoder video/avc sw\nlisten $ev\ncall $m create {\"videoSelector\":\"hwStrict\"}\n${open(1)}")
        script.waitFor { events("error").isNotEmpty() }
        val e = events("error").single()
        // The failure arrives as one error event, code 4001 in category decoder-init, and the
        // single tracks event marks the video track unsupported.
        assertEquals(4001, e.getInt("code"))
        assertEquals("decoder-init", e.getString("category"))
        assertFalse(events("tracks").single().getJSONArray("video").getJSONObject(0).getBoolean("supported"))
    }
}
