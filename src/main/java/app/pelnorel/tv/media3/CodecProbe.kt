/*
 * Enumerates the platform's decoders and audio output to build device capability reports.
 * hwSummary folds every usable hardware HEVC/AVC decoder into two Acc tri-state accumulators and
 * returns an HwSummary. probe makes one pass over MediaCodecList to build per-codec video rows and
 * an audio-decoder presence map, then adds buildTells, the fingerprint hash and, when given a
 * Context, passthrough results to an ordered map keyed for a schema version. logAudioCapsOnce
 * repeats the audio part on a background thread, and its AtomicBoolean is the only mutable state
 * shared across calls.
 */
package app.pelnorel.tv.media3

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.audio.AudioCapabilities
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Probes the device's decoder stack: hardware HEVC/AVC decoders and whether they
 * reach 2160p, per-codec video capabilities, audio decoders, surround passthrough
 * and emulator tells from Build.* fields.
 *
 * Everything is pure discovery (MediaCodecList + AudioCapabilities). Where a
 * capability cannot be determined, hardware results are reported as unknown (null)
 * rather than as a "no".
 */
object CodecProbe {

    /**
     * Written as the "v" entry of every probe report.
     */
    const val SCHEMA = 1
    /**
     * Log tag for the single line written by logAudioCapsOnce.
     */
    const val TAG = "ApexCodec"

    private const val HEVC = "video/hevc"
    private const val AVC = "video/avc"
    /**
     * Matched case-insensitively in probe, and the listed spelling is what goes into each row's
     * "mime", so "VIDEO/HEVC" from a codec is reported as "video/hevc".
     */
    private val VIDEO_MIMES = listOf(HEVC, AVC, "video/x-vnd.on2.vp9", "video/av01", "video/mpeg2")
    /**
     * Seeds the audio map with false, so a MIME type that no decoder lists still appears in the
     * report as false.
     */
    private val AUDIO_MIMES = listOf(
        "audio/ac3", "audio/eac3", "audio/mp4a-latm", "audio/mpeg",
        "audio/mpeg-L2", "audio/vnd.dts", "audio/opus",
    )

    // Emulator tells (Build.*). Matching is on whole alphanumeric tokens: a token
    // either equals one of the exact aliases or starts with one of the prefixes.
    private val EMU_EXACT = setOf("bst", "nox", "andy", "memu")
    /**
     * A token only has to begin with one of these, so a token "ranchu64" yields the tell "ranchu".
     */
    private val EMU_PREFIX = listOf(
        "bluestacks", "goldfish", "ranchu", "qemu", "vbox86", "emulator",
        "gphone", "genymotion", "ldplayer", "ttvm", "windroy",
    )

    // Surround passthrough candidates (what the sink can be fed raw).
    private val PASSTHROUGH: List<Pair<String, Int>> = listOf(
        "ac3" to C.ENCODING_AC3,
        "eac3" to C.ENCODING_E_AC3,
        "eac3joc" to C.ENCODING_E_AC3_JOC,
        "ac4" to C.ENCODING_AC4,
        "dts" to C.ENCODING_DTS,
        "dtshd" to C.ENCODING_DTS_HD,
        "truehd" to C.ENCODING_DOLBY_TRUEHD,
    )

    /**
     * Each field is tri-state: true when a usable decoder was found, false when enumeration
     * finished cleanly without one, and null when a failure left the answer unknown.
     */
    class HwSummary(
        val hevc: Boolean?,
        val hevc4k: Boolean?,
        val avc: Boolean?,
        val avc4k: Boolean?,
    ) {
        /** True if any hardware path reaches 2160p, false if none does, null if unknown. */
        val any4k: Boolean? get() = when {
            // For example, hevc4k=null with avc4k=true gives true, but hevc4k=false with
            // avc4k=null gives null, because the unknown side could still be a yes.
            hevc4k == true || avc4k == true -> true
            hevc4k == false && avc4k == false -> false
            else -> null
        }
    }

    /** Software/emulated decoder, judged by its codec name. */
    fun isSoftwareName(name: String): Boolean {
        // Lowercased so that vendor spellings such as "OMX.google." also match.
        val n = name.lowercase()
        return n.startsWith("omx.google.") ||
            n.startsWith("c2.android.") ||
            n.startsWith("omx.ffmpeg.") ||
            ".sw." in n ||
            "hevcswvdec" in n ||
            "swvdec" in n
    }

    /** A usable single hardware decoder: HW, not emulated, not secure-only. */
    private fun isUsableHardware(info: MediaCodecInfo): Boolean {
        val name = info.name
        // Secure variants are excluded because their names end in ".secure".
        if (isSoftwareName(name) || name.lowercase().endsWith(".secure")) return false
        // Below Android Q there is no isHardwareAccelerated, so any codec that passed the name
        // checks is counted as hardware.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.isHardwareAccelerated && !info.isSoftwareOnly else true
    }

    /** Aggregate HEVC/AVC hardware discovery. */
    fun hwSummary(): HwSummary {
        val hevc = Acc()
        val avc = Acc()
        try {
            // REGULAR_CODECS enumerates only codecs meant for ordinary decoding and encoding.
            val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            for (info in codecs) {
                if (info.isEncoder) continue
                try {
                    if (!isUsableHardware(info)) continue
                    val types = info.supportedTypes
                    for (type in types) {
                        // The continue inside this when skips to the next type of the same codec.
                        val acc = when {
                            type.equals(HEVC, true) -> hevc
                            type.equals(AVC, true) -> avc
                            else -> continue
                        }
                        // Set before the 4K check, so a decoder still counts as found even when
                        // its capability lookup throws.
                        acc.found = true
                        try {
                            val vc = info.getCapabilitiesForType(type).videoCapabilities
                            if (vc == null) {
                                // No video caps: 4K support is unknown, not a no.
                                acc.uncertain = true
                            } else if (vc.areSizeAndRateSupported(3840, 2160, 30.0)) {
                                acc.found4k = true
                            }
                        } catch (_: Exception) {
                            acc.uncertain = true
                        }
                    }
                } catch (_: Exception) {
                    // Per-codec failure: mark uncertain rather than reporting a no.
                    hevc.uncertain = true
                    avc.uncertain = true
                }
            }
        } catch (_: Throwable) {
            // MediaCodecList unusable → unknown across the board, never a false no.
            hevc.uncertain = true
            avc.uncertain = true
        }
        return HwSummary(hevc.result(), hevc.result4k(), avc.result(), avc.result4k())
    }

    /**
     * Tri-state fold in which found beats uncertain, e.g. found=false and uncertain=true gives
     * null, while found=true gives true whatever uncertain is.
     */
    private class Acc {
        var found = false
        var found4k = false
        var uncertain = false
        fun result(): Boolean? = if (found) true else if (uncertain) null else false
        fun result4k(): Boolean? = if (found4k) true else if (uncertain) null else false
    }

    fun buildTells(): List<String> {
        val out = ArrayList<String>()
        // Any exception ends the scan quietly, and the tells collected so far are still returned.
        runCatching {
            val fields = listOf(
                "hardware" to Build.HARDWARE, "product" to Build.PRODUCT,
                "board" to Build.BOARD, "fingerprint" to Build.FINGERPRINT,
                "model" to Build.MODEL, "manufacturer" to Build.MANUFACTURER,
                "brand" to Build.BRAND, "device" to Build.DEVICE,
            )
            for ((k, v) in fields) {
                // Splitting on non-alphanumerics turns "sdk_gphone_x86" into sdk, gphone and x86,
                // which yields the tell "gphone" through the prefix list.
                val tokens = (v ?: "").lowercase().split(Regex("[^a-z0-9]+"))
                // First hit wins: an exact alias yields the token itself, a prefix
                // match yields the matching prefix.
                var tell: String? = null
                for (t in tokens) {
                    if (t.isEmpty()) continue
                    // Reassigned for every token; the loop stops at the first token that produces
                    // a tell, so each field adds at most one entry.
                    tell = if (t in EMU_EXACT) t else EMU_PREFIX.firstOrNull { t.startsWith(it) }
                    if (tell != null) break
                }
                if (tell != null) out.add("build.$k:$tell")
            }
            val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
            val looksSamsung = (Build.MODEL ?: "").startsWith("SM-") ||
                (Build.MANUFACTURER ?: "").equals("samsung", true)
            // Flags an x86 primary ABI on a device whose model or manufacturer claims Samsung.
            if (abi.lowercase().startsWith("x86") && looksSamsung) out.add("abi-mismatch")
            if ((Build.FINGERPRINT ?: "").startsWith("generic")) out.add("fingerprint:generic")
        }
        return out
    }

    /** Hex hash of the build fingerprint — never the raw fingerprint. */
    fun fingerprintHash(): String =
        runCatching { Integer.toHexString((Build.FINGERPRINT ?: "").hashCode()) }.getOrDefault("0")

    /**
     * Missing capabilities and exceptions both count as false here, unlike hwSummary, which
     * reports unknown.
     */
    private fun fits(vc: MediaCodecInfo.VideoCapabilities?, w: Int, h: Int, fps: Double): Boolean =
        try { vc != null && vc.areSizeAndRateSupported(w, h, fps) } catch (_: Exception) { false }

    /**
     * Returns the names of the four standard points that some advertised point covers; returns
     * null below Q, when there are no caps, when the platform lists none, or when the call throws.
     */
    private fun perfPoints(vc: MediaCodecInfo.VideoCapabilities?): List<String>? {
        if (vc == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching {
            // This return is a non-local return from perfPoints itself, not just from the
            // runCatching lambda.
            val pps = vc.supportedPerformancePoints ?: return null
            val defs = listOf(
                "FHD_30" to MediaCodecInfo.VideoCapabilities.PerformancePoint.FHD_30,
                "FHD_60" to MediaCodecInfo.VideoCapabilities.PerformancePoint.FHD_60,
                "UHD_30" to MediaCodecInfo.VideoCapabilities.PerformancePoint.UHD_30,
                "UHD_60" to MediaCodecInfo.VideoCapabilities.PerformancePoint.UHD_60,
            )
            defs.filter { (_, pp) -> pps.any { it.covers(pp) } }.map { it.first }
        }.getOrNull()
    }

    private fun achievable2160(vc: MediaCodecInfo.VideoCapabilities?): Double? {
        if (vc == null) return null
        // Upper bound of the measured frame-rate range at 3840x2160; null when the codec has no
        // measurements or the call throws.
        return runCatching { vc.getAchievableFrameRatesFor(3840, 2160)?.upper }.getOrNull()
    }

    /** Maps HEVC/AVC profile levels to profile token names. */
    private fun profileTokens(mime: String, caps: MediaCodecInfo.CodecCapabilities): List<String> {
        // A LinkedHashSet keeps first-seen order and collapses a profile listed at several levels,
        // so Main at two levels gives one "Main"; levels are not reported.
        val set = LinkedHashSet<String>()
        for (pl in caps.profileLevels) {
            // MIME types other than HEVC and AVC fall through both branches, so they get an empty
            // list.
            when (mime.lowercase()) {
                HEVC -> when (pl.profile) {
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain -> set.add("Main")
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 -> set.add("Main10")
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10 -> set.add("Main10HDR10")
                }
                AVC -> when (pl.profile) {
                    MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline -> set.add("Baseline")
                    MediaCodecInfo.CodecProfileLevel.AVCProfileMain -> set.add("Main")
                    MediaCodecInfo.CodecProfileLevel.AVCProfileHigh -> set.add("High")
                    MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10 -> set.add("High10")
                }
            }
        }
        return set.toList()
    }

    /** Full codec report (schema version [SCHEMA]). */
    fun probe(context: Context? = null): Map<String, Any?> {
        // Start time for "probeMs", which also covers passthrough and buildTells.
        val t0 = SystemClock.elapsedRealtime()
        val videoList = ArrayList<Map<String, Any?>>()
        val audioMap = LinkedHashMap<String, Boolean>()
        for (m in AUDIO_MIMES) audioMap[m] = false
        var enumFailed = false
        var anyHwHevcAvc = false

        try {
            val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            for (info in codecs) {
                if (info.isEncoder) continue
                // Aliases are skipped on Q and later so that one codec does not produce several
                // rows under alias names.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isAlias) continue
                try {
                    val hw = isUsableHardware(info)
                    // hw and sw are worked out separately, so a secure hardware decoder can have
                    // both false.
                    val sw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isSoftwareOnly) true else isSoftwareName(info.name)
                    val types = info.supportedTypes
                    for (type in types) {
                        // Audio types are marked here for every decoder, hardware or software,
                        // before the video filter drops them.
                        for (a in AUDIO_MIMES) if (type.equals(a, true)) audioMap[a] = true
                        val mime = VIDEO_MIMES.firstOrNull { it.equals(type, true) } ?: continue
                        // Set before the capabilities lookup, so a hardware decoder counts even
                        // when that lookup fails.
                        if ((mime == HEVC || mime == AVC) && hw) anyHwHevcAvc = true
                        val caps = try {
                            info.getCapabilitiesForType(type)
                        } catch (_: Exception) {
                            // Only this type's row is dropped, but the whole report becomes not
                            // ok.
                            enumFailed = true
                            continue
                        }
                        val vc = caps.videoCapabilities
                        // Zero means the bound could not be read.
                        val maxW = try { vc?.supportedWidths?.upper ?: 0 } catch (_: Exception) { 0 }
                        val maxH = try { vc?.supportedHeights?.upper ?: 0 } catch (_: Exception) { 0 }
                        // One row per codec and video MIME type.
                        videoList.add(mapOf(
                            "mime" to mime,
                            "name" to info.name,
                            "hw" to hw,
                            "sw" to sw,
                            "maxInst" to caps.maxSupportedInstances,
                            "fhd30" to fits(vc, 1920, 1080, 30.0),
                            "fhd60" to fits(vc, 1920, 1080, 60.0),
                            "uhd30" to fits(vc, 3840, 2160, 30.0),
                            "uhd60" to fits(vc, 3840, 2160, 60.0),
                            "maxW" to maxW,
                            "maxH" to maxH,
                            "pp" to perfPoints(vc),
                            "ach2160" to achievable2160(vc),
                            "prof" to profileTokens(mime, caps),
                        ))
                    }
                } catch (_: Exception) {
                    // Failure anywhere in this codec leaves any rows it already added and marks
                    // the report incomplete.
                    enumFailed = true
                }
            }
        } catch (_: Throwable) {
            // Enumeration itself failed, so the video list may be empty or partial.
            enumFailed = true
        }

        val tells = ArrayList(buildTells())
        val ok = !enumFailed
        // "no-hw-video" is added only after a clean enumeration, so a failed scan is never
        // reported as absence.
        if (ok && !anyHwHevcAvc) tells.add("no-hw-video")

        val out = LinkedHashMap<String, Any?>()
        out["v"] = SCHEMA
        out["ok"] = ok
        out["complete"] = ok // same value as `ok`
        out["sdk"] = Build.VERSION.SDK_INT
        out["cores"] = Runtime.getRuntime().availableProcessors()
        out["fp"] = fingerprintHash()
        out["abi"] = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
        out["emuTells"] = tells
        out["video"] = videoList
        out["audio"] = audioMap
        // Without a Context the passthrough keys are absent rather than empty.
        if (context != null) {
            val pt = passthrough(context)
            out["passthrough"] = pt.first
            out["maxChannels"] = pt.second
        }
        out["probeMs"] = (SystemClock.elapsedRealtime() - t0).toInt()
        return out
    }

    /**
     * Surround passthrough encodings and max channel count via
     * [AudioCapabilities.getCapabilities]. Never throws.
     */
    private fun passthrough(context: Context): Pair<List<String>, Int?> {
        return try {
            // No routed device is passed, so the capabilities come from the default output route.
            val cap = AudioCapabilities.getCapabilities(context.applicationContext, AudioAttributes.DEFAULT, null)
            // Names keep PASSTHROUGH's order and include only encodings the sink reports it can
            // take.
            val pt = PASSTHROUGH.filter { cap.supportsEncoding(it.second) }.map { it.first }
            Pair(pt, cap.maxChannelCount)
        } catch (_: Throwable) {
            // On failure, no passthrough and two channels are reported.
            Pair(emptyList<String>(), 2)
        }
    }

    /**
     * Process-wide once-flag for logAudioCapsOnce.
     */
    private val audioLogged = AtomicBoolean(false)

    /** ONE terse logcat line of the audio caps, off-thread, behind a once-flag. */
    fun logAudioCapsOnce(context: Context) {
        // The first caller claims the flag even if the thread later fails, so logging is never
        // retried.
        if (!audioLogged.compareAndSet(false, true)) return
        runCatching {
            // A daemon thread at minimum priority, so it neither keeps the process alive nor
            // competes with playback threads; errors inside it are swallowed.
            Thread({
                runCatching {
                    val t0 = SystemClock.elapsedRealtime()
                    val audioMap = LinkedHashMap<String, Boolean>()
                    for (m in AUDIO_MIMES) audioMap[m] = false
                    val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                    for (info in codecs) {
                        if (info.isEncoder) continue
                        // Unlike probe, aliases and hardware status are not considered, so any
                        // decoder that lists the type counts.
                        for (type in info.supportedTypes) {
                            for (a in AUDIO_MIMES) if (type.equals(a, true)) audioMap[a] = true
                        }
                    }
                    val pt = passthrough(context)
                    // Produces entries such as "ac3:1,eac3:0", one for each AUDIO_MIMES entry in
                    // list order.
                    val decStr = audioMap.entries.joinToString(",") { "${it.key.removePrefix("audio/")}:${if (it.value) 1 else 0}" }
                    val ptStr = pt.first.joinToString(",").ifEmpty { "none" }
                    Log.i(TAG, "audio dec=$decStr pt=$ptStr maxCh=${pt.second} sdk=${Build.VERSION.SDK_INT} ms=${SystemClock.elapsedRealtime() - t0}")
                }
            }, "ApexCodecAudio").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
        }
    }
}
