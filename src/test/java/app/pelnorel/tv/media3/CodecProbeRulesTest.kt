/*
 * Sets build fields and codec lists through script steps, then calls CodecProbe's functions
 * directly to check which emulator tells the fields produce and how decoder names count toward the
 * hardware summary.
 */
package app.pelnorel.tv.media3

import app.pelnorel.tv.start.DartScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CodecProbe's emulator tells and hardware summary, from the codecs and Build fields a script sets. */
@RunWith(RobolectricTestRunner::class)
class CodecProbeRulesTest {
    /**
     * The empty callback drops the script's output; only its setup steps are used.
     */
    private val script by lazy { DartScript { } }

    @Test
    fun emulatorTellsMatchWholeTokens() {
        // Expected in this order: ranchu and nox as whole values, the abi list and the lowercase
        // generic fingerprint, while noxplayer, SM-G960F and the Generic brand give nothing.
        script.run("build HARDWARE=ranchu PRODUCT=noxplayer BOARD=nox MODEL=SM-G960F FINGERPRINT=generic/x BRAND=Generic SUPPORTED_ABIS=x86_64,arm64-v8a")
        assertEquals(
            listOf("build.hardware:ranchu", "build.board:nox", "abi-mismatch", "fingerprint:generic"),
            CodecProbe.buildTells(),
        )
        // Here the capitalised Generic fingerprint gives no tell and the single x86_64 abi no
        // mismatch.
        script.run("build HARDWARE=qcom PRODUCT=p BOARD=b FINGERPRINT=Generic/x MODEL=m MANUFACTURER=m BRAND=b DEVICE=d SUPPORTED_ABIS=x86_64")
        assertEquals(emptyList<String>(), CodecProbe.buildTells())
    }

    @Test
    fun hardwareSummarySkipsSoftwareAndSecureDecoders() {
        script.run(
            """
            codec OMX.google.hevc.decoder video/hevc hw 3840 2160
            codec OMX.vendor.hevc.decoder.secure video/hevc hw 3840 2160
            codec OMX.vendor.avc.decoder video/avc hw 1920 1080
            """.trimIndent(),
        )
        // Only the plain vendor AVC decoder counts: the first HEVC name is software and the second
        // is secure, and 1920x1080 is below 4K.
        val hw = CodecProbe.hwSummary()
        assertEquals(false, hw.hevc)
        assertEquals(true, hw.avc)
        assertEquals(false, hw.avc4k)
        assertEquals(false, hw.any4k)
        // With its first two values null, any4k is null rather than false.
        assertNull(CodecProbe.HwSummary(null, null, true, false).any4k)
        assertTrue(CodecProbe.isSoftwareName("OMX.MTK.VIDEO.DECODER.HEVCSWVDEC"))
        assertFalse(CodecProbe.isSoftwareName("OMX.amlogic.hevc.decoder.awesome"))
    }
}
