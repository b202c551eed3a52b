/*
 * Checks Media3Builders' parsing and classifying functions with plain JUnit and no Robolectric:
 * how session config fields override and clamp, how a load profile is brought into a valid order,
 * how playback errors get a category and HTTP status, how cause chains are named and text
 * redacted, and how a URL becomes its extension token.
 */
package app.pelnorel.tv.media3

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Media3 bridge rests on: session config, load profile, errors, redaction, URL tokens. */
class Media3BuildersRulesTest {

    @Test
    fun sessionConfigPrecedenceAndClamps() {
        val b = Media3Builders
        // An explicit known videoSelector wins over hwDecodersOnly.
        assertEquals("hwFirst", b.parseSessionConfig(mapOf("videoSelector" to "hwFirst", "hwDecodersOnly" to true)).videoSelector)
        // an unknown selector counts as absent, so the legacy flag decides
        assertEquals("default", b.parseSessionConfig(mapOf("videoSelector" to "gpu", "hwDecodersOnly" to false)).videoSelector)
        // In vod mode, vod.hwStrict gives hwStrict with hwDecodersOnly on, and vod alone gives
        // hwFirst.
        val vod = b.parseSessionConfig(mapOf("mode" to "vod", "vod" to mapOf("hwStrict" to true)))
        assertEquals("hwStrict", vod.videoSelector)
        assertTrue(vod.hwDecodersOnly && vod.isVod)
        assertEquals("hwFirst", b.parseSessionConfig(mapOf("mode" to "vod")).videoSelector)
        // Mode matching is case-sensitive: VOD is not vod, so the session is live with hwOnly; the
        // timeouts clamp, 5 up to 100 and 9000 down to 500.
        val live = b.parseSessionConfig(mapOf("mode" to "VOD", "releaseTimeoutMs" to 5, "detachSurfaceTimeoutMs" to 9000L))
        assertEquals("hwOnly", live.videoSelector)
        assertFalse(live.isVod)
        assertEquals(100L, live.releaseTimeoutMs)
        assertEquals(500L, live.detachSurfaceTimeoutMs)
        // A fractional 2500.7 is accepted and capped at 1000.
        assertEquals(1000L, b.parseSessionConfig(mapOf("releaseTimeoutMs" to 2500.7)).releaseTimeoutMs)
    }

    @Test
    fun loadProfileKeepsTheBuilderOrdering() {
        // A min of 1000 comes out 3000 and the max of 10 is raised to it; bytes beyond Int clamp
        // to Int.MAX_VALUE and the back buffer is capped at 120000.
        val p = Media3Builders.parseLoadProfile(mapOf("minBufferMs" to 1000, "maxBufferMs" to 10, "targetBufferBytes" to Long.MAX_VALUE, "backBufferMs" to 999_999))
        assertEquals(3000, p.minBufferMs)
        assertEquals(3000, p.maxBufferMs)
        assertEquals(Int.MAX_VALUE, p.targetBufferBytes)
        assertEquals(120_000, p.backBufferMs)
        val neg = Media3Builders.parseLoadProfile(mapOf("bufferForPlaybackMs" to -5, "targetBufferBytes" to -1))
        // Negative values become 0.
        assertEquals(0, neg.bufferForPlaybackMs)
        assertEquals(0, neg.targetBufferBytes)
    }

    @Test
    fun errorsAreClassifiedWithTheirHttpStatus() {
        val http = HttpDataSource.InvalidResponseCodeException(503, emptyMap(), null)
        // The status is found through the wrapping RuntimeException, not only as the direct cause.
        val wrapped = PlaybackException("x", RuntimeException(http), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        val info = Media3Builders.classifyError(wrapped)
        assertEquals("http", info.category)
        assertEquals(503, info.httpStatus)
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", info.codeName)
        // a status is looked up only for bad-HTTP-status errors
        assertNull(Media3Builders.classifyError(PlaybackException("x", http, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)).httpStatus)
        assertEquals("network", Media3Builders.categoryFor(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT))
        assertEquals("decoder-init", Media3Builders.categoryFor(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED))
        assertEquals("unsupported", Media3Builders.categoryFor(PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED))
        // A code with no category falls back to unknown.
        assertEquals("unknown", Media3Builders.categoryFor(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE))
    }

    @Test
    fun causeChainsAreNamedRootFirstAndRedacted() {
        val chain = IllegalStateException("a", java.io.IOException("b", object : RuntimeException("c") {}))
        // Names run from the root cause outward, with an anonymous class shown as Anon.
        assertEquals("Anon < IOException < IllegalStateException", Media3Builders.describeCause(chain))
        var deep: Throwable = RuntimeException("0")
        repeat(12) { deep = IllegalArgumentException("$it", deep) }
        // Thirteen nested throwables give only four names.
        assertEquals(4, Media3Builders.describeCause(deep).split(" < ").size)
        val r = Media3Builders.redact("GET http://a.b/c?t=1 from 10.0.0.1:80 via cdn.example.com:8080 at /x/y/z\nnext")
        // URLs, ip:port and host:port pairs and the three-level path are replaced, and the newline
        // becomes a space.
        assertEquals("GET <url> from <ip> via <host> at <path> next", r)
        // A three-part dotted number and a two-level path are left alone.
        assertEquals("1.2.3 /a/b", Media3Builders.redact("1.2.3 /a/b"))
        // Output is capped at 200 characters.
        assertEquals(200, Media3Builders.redact("x".repeat(300)).length)
    }

    @Test
    fun urlTokensIgnoreQueryAndCase() {
        // Query and fragment are ignored and the extension is lowercased; mp4 gives other.
        assertEquals("m3u8", Media3Builders.urlToken("http://h/live/CH1.M3U8?token=a.ts"))
        assertEquals("ts", Media3Builders.urlToken("http://h/s/1.ts#frag"))
        assertEquals("other", Media3Builders.urlToken("http://h/movie.mp4"))
    }
}
