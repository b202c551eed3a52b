/*
 * Calls Media3VodBuilders' input rules directly, with no player or Android runner: raw maps,
 * strings and numbers go in, and the asserts pin the clamped or normalized values for VOD config
 * and open options, language tags, speed, seek parameters, HTTP headers and content types.
 */
package app.pelnorel.tv.media3

import androidx.media3.exoplayer.SeekParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure VOD rules: config and open parsing, language tags, speed, HTTP headers, content types. */
class Media3VodBuildersRulesTest {
    private val v = Media3VodBuilders

    @Test
    fun vodConfigIsClampedAndNormalized() {
        // 100.9 ms becomes 250, a 1 ms connect timeout 3000 and a 99,999 ms read timeout 30000;
        // the seekMode and textMode given come back as exact and auto, and the string false leaves
        // rangeGuard on.
        val c = v.parseVodConfig(mapOf("progressIntervalMs" to 100.9, "seekMode" to "nextSync", "textMode" to "OFF",
            "connectTimeoutMs" to 1, "readTimeoutMs" to 99_999, "rangeGuard" to "false"))
        assertEquals(250, c.progressIntervalMs)
        assertEquals("exact", c.seekMode)
        assertEquals("auto", c.textMode)
        assertEquals(3_000, c.connectTimeoutMs)
        assertEquals(30_000, c.readTimeoutMs)
        assertTrue(c.rangeGuard)
        // A start of -4 is raised to 0 and loadRetry 50 is cut to 10; with a null map loadRetry is
        // 3.
        val o = v.parseVodOpen(mapOf("startPositionMs" to -4, "playWhenReady" to false, "loadRetry" to 50))
        assertEquals(0L, o.startPositionMs)
        assertFalse(o.playWhenReady)
        assertEquals(10, o.loadRetry)
        assertEquals(3, v.parseVodOpen(null).loadRetry)
    }

    @Test
    fun languageTagsSpeedAndSeekModes() {
        // Tags are trimmed and lowercased, 7 and x are dropped, the repeated en is kept and de
        // does not appear; a plain string instead of a list yields no tags.
        assertEquals(listOf("en", "pt-br", "en"), v.parseLangTags(listOf(" EN ", 7, "x", "pt-BR", "en", "de")))
        assertEquals(emptyList<String>(), v.parseLangTags("en"))
        assertEquals(1f, v.clampSpeed(Float.NaN))
        assertEquals(2f, v.clampSpeed(8f))
        assertEquals(0.5f, v.clampSpeed(0f))
        assertSame(SeekParameters.PREVIOUS_SYNC, v.seekParameters("previousSync"))
        assertSame(SeekParameters.EXACT, v.seekParameters("bogus"))
    }

    @Test
    fun httpHeaderRules() {
        assertEquals(1234L, v.parseContentRangeTotal("bytes 0-99/1234"))
        assertEquals(-1L, v.parseContentRangeTotal("bytes 0-99/*"))
        assertEquals(-1L, v.parseContentRangeTotal("bytes 0-99"))
        assertEquals("bytes", v.acceptRangesToken(" Bytes "))
        assertEquals("none", v.acceptRangesToken("none"))
        assertEquals("absent", v.acceptRangesToken(null))
        assertTrue(v.isRejectedContentType("Text/HTML; charset=utf-8"))
        assertTrue(v.isRejectedContentType("application/json"))
        assertFalse(v.isRejectedContentType("video/mp4"))
        assertFalse(v.isRejectedContentType(" "))
        assertEquals("video/mp4", v.sanitizeMime("Video/MP4; codecs=x"))
    }
}
