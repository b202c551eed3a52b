/*
 * Drives the legacy player view through the script: each test adds view 1 of type exo_player_view,
 * calls methods on its per-view channel and points it at playlists or files from the TestServer
 * routes that PlayerTest sets up. viewEvents reduces the onEvent invocations sent to Dart to their
 * event names, while playerView and player reach into the activity to check the view and its
 * ExoPlayer directly. The tests cover muted live play and restart, the transport controls,
 * reopening a stuck VOD, live errors, the stall watchdog, the HLS-to-progressive fallback and the
 * resize modes.
 */
package app.pelnorel.tv

import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 9-11 and 13: the legacy exo_player_view, through MainActivity and its channel. */
@RunWith(RobolectricTestRunner::class)
class LegacyPlayerTest : PlayerTest() {
    private val ch = "exo_player_view_1"

    /**
     * Lines with position anywhere are dropped, and the name is cut out of the JSON text, so
     * {"event":"ready"} gives ready.
     */
    private fun viewEvents() = lines.filter { it.startsWith("invoke $ch onEvent ") && !it.contains("position") }
        .map { it.substringAfter("\"event\":\"").substringBefore('"') }

    /**
     * single() fails unless the content view holds exactly one PlayerView, so a duplicate view
     * also fails the test.
     */
    private fun playerView() = script.controller.get().findViewById<ViewGroup>(android.R.id.content)!!
        .let { content -> (0 until content.childCount).map { content.getChildAt(it) } }.filterIsInstance<PlayerView>().single()

    private fun player() = playerView().player as ExoPlayer

    /**
     * extra is spliced into the JSON object as written, so it must begin with a comma.
     */
    private fun play(path: String, live: Boolean, extra: String = "") = script.run(
        """
        view exo_player_view 1
        call $ch play {"url":"${server.base}$path","isLive":$live$extra}
        """.trimIndent(),
    )

    @Test
    fun playsLiveHlsMutedAndRestarts() {
        var sequence = 0
        // Each fetch raises the media sequence by one, so the playlist slides forward like a live
        // window.
        server.routes["/live/ch.m3u8"] = { TestServer.Response(TestServer.playlist(6, sequence = sequence++, end = false)) }
        play("/live/ch.m3u8", true, ",\"muted\":true")
        script.waitFor { viewEvents().size >= 3 }
        assertEquals(listOf("buffering", "ready", "playing"), viewEvents())
        assertEquals(0f, player().volume)
        // Cleared so the checks below see only what the restarts produced.
        lines.clear()
        script.run("call $ch restart {\"url\":\"${server.base}/live/ch.m3u8\"}")
        script.waitFor { "playing" in viewEvents() }
        // A restart with an empty object is refused with NO_URL, and the volume of 1 after the
        // restart shows the earlier mute was not carried over.
        script.run("call $ch restart {}")
        assertEquals(listOf("buffering", "ready", "playing"), viewEvents().takeLast(3))
        assertEquals(1f, player().volume)
        assertTrue(lines.contains("error $ch restart NO_URL url missing"))
    }

    @Test
    fun controlsPauseResumeSeekMuteStopAndDispose() {
        server.routes["/vod/movie.m3u8"] = { TestServer.Response(TestServer.playlist(10)) }
        play("/vod/movie.m3u8", false)
        script.waitFor { "playing" in viewEvents() }
        // While paused, the seek to 12 s brings buffering then ready without playing, and the mute
        // sets volume 0.
        script.run("wait 1600\ncall $ch pause {}\ncall $ch seekTo {\"ms\":12000}\ncall $ch setMuted {\"muted\":true}\nwait 600")
        assertEquals(listOf("paused", "buffering", "ready"), viewEvents().takeLast(3))
        assertEquals(12000L, player().currentPosition)
        assertEquals(0f, player().volume)
        script.run("call $ch resume {}\nwait 1000\ncall $ch seekToLiveEdge {}")
        // Ten 2 s segments give the 20000 ms duration; a posMs beginning with 12, such as 12840,
        // matches a position in the 12 s range after resuming.
        assertTrue(lines.any { it.contains("\"event\":\"position\",\"posMs\":12") || it.contains("\"durMs\":20000,\"event\":\"position\",\"posMs\":12") })
        assertEquals(0L, player().currentPosition)
        script.run("call $ch stop {}")
        // stop leaves the view without a player, and after dispose the channel answers
        // notImplemented.
        assertEquals(null, playerView().player)
        script.run("call $ch dispose {}\ncall $ch pause {}")
        assertTrue(lines.last().startsWith("notImplemented $ch pause"))
    }

    @Test
    fun resumeReopensAStuckVodAtTheLastPosition() {
        server.routes["/vod/movie.m3u8"] = { TestServer.Response(TestServer.playlist(10)) }
        play("/vod/movie.m3u8", false)
        script.waitFor { "playing" in viewEvents() }
        script.run("wait 3000")
        // stuck as after an error: the player went idle
        player().stop()
        script.run("wait 600\ncall $ch resume {}")
        script.waitFor { viewEvents().last() == "playing" }
        // Resume is expected to reopen at the last position, about 3 s in after the wait, with
        // some leeway.
        assertTrue(player().currentPosition in 2900L..3600L)
        assertEquals("playing", viewEvents().last())
    }

    @Test
    fun liveErrorsAreRetriedThenReported() {
        play("/live/missing.m3u8", true)
        // The missing path gets a 404 from TestServer; the view is expected to end with error then
        // idle and to report the response code.
        script.waitFor(600_000, 250) { "error" in viewEvents() }
        assertEquals(listOf("error", "idle"), viewEvents().takeLast(2))
        assertTrue(lines.any { it.contains("\"message\":\"Response code: 404\"") })
    }

    @Test
    fun stallWatchdogRestartsALiveStreamStuckBuffering() {
        // Three segments with no end tag and the same sequence on every fetch, so the live
        // playlist never grows and playback runs out of media; the second buffering, paused,
        // ready, playing run is the watchdog's restart.
        server.routes["/live/stuck.m3u8"] = { TestServer.Response(TestServer.playlist(3, end = false)) }
        play("/live/stuck.m3u8", true)
        script.waitFor(30_000, 50) { viewEvents().size >= 7 }
        assertEquals(listOf("buffering", "ready", "playing", "buffering", "paused", "ready", "playing"), viewEvents().take(7))
    }

    @Test
    fun vodFallsBackFromHlsToProgressiveOnce() {
        // The playlist path answers with 4096 zero bytes labelled video/mp4, so HLS parsing cannot
        // work and play is expected only after the fallback.
        server.routes["/vod/film.m3u8"] = { TestServer.Response(200, ByteArray(4096), mapOf("Content-Type" to "video/mp4")) }
        play("/vod/film.m3u8", false)
        script.waitFor(60_000, 100) { "playing" in viewEvents() }
        assertEquals(listOf("ready", "playing"), viewEvents().takeLast(2))
    }

    @Test
    fun resizeModeMapsToTheLayoutModes() {
        // Modes 1 and 2 map to zoom and fill, and an unknown 7 falls back to fit.
        script.run("view exo_player_view 1\ncall $ch setResizeMode {\"mode\":1}")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView().resizeMode)
        script.run("call $ch setResizeMode {\"mode\":2}")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView().resizeMode)
        script.run("call $ch setResizeMode {\"mode\":7}")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView().resizeMode)
    }
}
