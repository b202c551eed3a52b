/*
 * Checks the rules that turn Media3 track and decoder data into plain values: Media3VodBuilders'
 * track map, video verdicts and cue cleanup, and Media3Builders' decoder names and selectors. It
 * runs under Robolectric so codec lines given to DartScript register decoders that the verdicts
 * and selectors then query; ShadowMediaCodecList.reset clears them between setups.
 */
package app.pelnorel.tv.media3

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import app.pelnorel.tv.start.DartScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules tracks, verdicts, cues and decoder names rest on. */
@RunWith(RobolectricTestRunner::class)
class TrackRulesTest {
    private val v = Media3VodBuilders

    /**
     * Every track gets the same support code, and only track 0 is marked selected, and only when
     * selected is true.
     */
    private fun group(support: Int, selected: Boolean, vararg formats: Format) =
        Tracks.Group(TrackGroup(*formats), IntArray(formats.size) { support }, BooleanArray(formats.size) { selected && it == 0 })

    private fun audio(lang: String) = Format(sampleMimeType = MimeTypes.AUDIO_AAC, language = lang, label = " $lang\tlabel ")

    @Test
    fun tracksMapFlagsMissingAndExceedingAudioAndCapsEachType() {
        val videos = Array(30) { Format(sampleMimeType = "video/none", width = 640, height = 360) }
        // Groups are indexed in list order, so the forced PGS track sits in group 2; thirty videos
        // go in, 24 come out, and the last argument returns as rev.
        val map = v.tracksMap(Tracks(listOf(
            group(C.FORMAT_HANDLED, true, *videos),
            group(C.FORMAT_UNSUPPORTED_TYPE, true, audio("en")),
            group(C.FORMAT_HANDLED, false, Format(sampleMimeType = MimeTypes.APPLICATION_PGS, selectionFlags = C.SELECTION_FLAG_FORCED)),
        )), 7)
        assertEquals(7, map["rev"])
        assertEquals(24, (map["video"] as List<*>).size)
        // The English audio is FORMAT_UNSUPPORTED_TYPE, so audio counts as missing; a group that
        // only exceeds capabilities sets audioExceeds instead, and empty tracks are not missing
        // audio.
        assertEquals(true, map["audioMissing"])
        assertEquals(false, map["audioExceeds"])
        val text = (map["text"] as List<*>).single() as Map<*, *>
        assertEquals(2, text["group"])
        assertEquals(true, text["bitmap"])
        assertEquals(true, text["forced"])
        assertEquals("en label", ((map["audio"] as List<*>).single() as Map<*, *>)["label"])
        val exceeds = v.tracksMap(Tracks(listOf(group(C.FORMAT_EXCEEDS_CAPABILITIES, true, audio("de")))), 1)
        assertEquals(false, exceeds["audioMissing"])
        assertEquals(true, exceeds["audioExceeds"])
        assertEquals(false, v.tracksMap(Tracks.EMPTY, 1)["audioMissing"])
    }

    @Test
    fun videoVerdictAsksTheDecodersForTheSize() {
        // Hardware HEVC is listed up to 1920x1080 and software up to 3840x2160, so a 3840x2160
        // HEVC format fits only software; Dolby Vision is still judged hardware-capable.
        DartScript { }.run("codec OMX.vendor.hevc.decoder video/hevc hw 1920 1080\ncodec c2.android.hevc.decoder video/hevc sw 3840 2160")
        val uhd = v.videoVerdict(Format(sampleMimeType = MimeTypes.VIDEO_H265, width = 3840, height = 2160))
        assertEquals(false, uhd.hwCapable)
        assertEquals(true, uhd.swCapable)
        val dolby = v.videoVerdict(Format(sampleMimeType = "video/dolby-vision", codecs = "dvhe.05.06", width = 1280, height = 720))
        assertEquals(true, dolby.hwCapable)
        assertNull(v.videoVerdict(Format()).hwCapable)
        assertEquals(false, v.videoVerdict(Format(sampleMimeType = "video/av01")).swCapable)
    }

    @Test
    fun cuesAreSanitizedJoinedAndBounded() {
        // Every kind of line break splits, blank lines go, whitespace runs including no-break
        // space become one space, and zero-width, bidi and control characters are removed.
        assertEquals("a b\nc", v.sanitizeCue("\n a \t\u00A0b\r\n\u2028c \u200B\uFEFF\u202A\u0007\n", 100))
        assertEquals("ab", v.sanitizeCue("a\uD800b", 100))
        // Limit 3: ab plus a two-char emoji would be 4, so the emoji is dropped whole, not split.
        assertEquals("ab", v.sanitizeCue("ab\uD83D\uDE00", 3))
        assertEquals("", v.sanitizeCue("\u200E \u2066\u2069", 100))
        assertEquals("x\ny", v.cueText(listOf("x", null, "  ", "x", "y")))
        assertEquals("1\n2\n3\n4", v.cueText(listOf("1", "2", "3", "4", "5")))
        // Cue text is capped at 480 chars in all: 803 becomes 480, and 200 + 1 + 200 + 1 + 77 =
        // 479 leaves no room for the two-char emoji, so it is dropped.
        val long = v.cueText(List(4) { "$it".repeat(200) })
        assertEquals(480, long.length)
        val pair = v.cueText(listOf("a".repeat(200), "b".repeat(200), "c".repeat(77) + "\uD83D\uDE00"))
        assertEquals(479, pair.length)
        assertEquals("a b", v.sanitizeDisplay(" \ta\u2028\u2029b ", 10))
    }

    @Test
    fun decoderNamesAndSelectorsTellHardwareFromSoftware() {
        assertFalse(Media3Builders.isHardwareDecoderName("C2.Android.avc.decoder"))
        assertFalse(Media3Builders.isHardwareDecoderName("OMX.MTK.VIDEO.DECODER.HEVCSWVDEC"))
        assertTrue(Media3Builders.isHardwareDecoderName("OMX.amlogic.avc.decoder.awesome2"))
        DartScript { }.run("codec c2.android.avc.decoder video/avc sw\ncodec OMX.vendor.avc.decoder video/avc hw\ncodec c2.android.aac.decoder audio/mp4a-latm sw")
        fun names(s: androidx.media3.exoplayer.mediacodec.MediaCodecSelector, mime: String) = s.getDecoderInfos(mime, false, false).map { it.name }
        // hwFirst puts the hardware AVC decoder first, hwOnly keeps only it, and hwStrict leaves
        // the audio list with its software AAC decoder.
        assertEquals(listOf("OMX.vendor.avc.decoder", "c2.android.avc.decoder"), names(Media3Builders.hwFirstSelector(), "video/avc"))
        assertEquals(listOf("OMX.vendor.avc.decoder"), names(Media3Builders.hwOnlySelector(), "video/avc"))
        assertEquals(listOf("c2.android.aac.decoder"), names(Media3Builders.hwStrictSelector(), "audio/mp4a-latm"))
        org.robolectric.shadows.ShadowMediaCodecList.reset()
        DartScript { }.run("codec c2.android.avc.decoder video/avc sw")
        // With only software AVC listed, hwOnly falls back to it while hwStrict returns nothing.
        assertEquals(listOf("c2.android.avc.decoder"), names(Media3Builders.hwOnlySelector(), "video/avc"))
        assertEquals(emptyList<String>(), names(Media3Builders.hwStrictSelector(), "video/avc"))
    }
}
