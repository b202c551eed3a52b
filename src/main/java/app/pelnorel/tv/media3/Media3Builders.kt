/*
 * Turns loosely typed argument maps into clamped playback settings, then builds Media3 objects
 * from them: load control, renderers factory with a decoder-ordering policy, HTTP data source and
 * HLS or progressive media sources. parseSessionConfig calls parseLoadProfile and
 * Media3VodBuilders.parseVodConfig, and its videoSelector choice feeds buildRenderersFactory,
 * where it picks one of three MediaCodecSelector lambdas. A capabilities report lists device
 * decoders, audio MIME support and optional passthrough encodings next to fixed extractor and
 * text-format lists. Playback errors become a code, category and optional HTTP status. Exception
 * cause chains become short strings that redact passes through a fixed series of regexes.
 */
package app.pelnorel.tv.media3

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodecList
import android.os.Build
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy

object Media3Builders {
    /**
     * Reported to callers as "vodApi" in the buildCapabilities map.
     */
    const val VOD_API_VERSION: Int = 1

    const val MEDIA_TYPE_HLS = "hls"
    const val MEDIA_TYPE_PROGRESSIVE = "progressive"


    const val MODE_LIVE = "live"
    const val MODE_VOD = "vod"



    /**
     * Buffer settings in milliseconds and bytes, already clamped by parseLoadProfile; a
     * backBufferMs of 0 means buildLoadControl sets no back buffer.
     */
    class LoadProfile(
        val minBufferMs: Int,
        val maxBufferMs: Int,
        val bufferForPlaybackMs: Int,
        val bufferForPlaybackAfterRebufferMs: Int,
        val targetBufferBytes: Int,

        val backBufferMs: Int = 0,
    )

    /**
     * When built directly without videoSelector, the selector follows hwDecodersOnly;
     * parseSessionConfig instead passes both, keeping them consistent.
     */
    class SessionConfig(
        val loadControl: LoadProfile,
        val hwDecodersOnly: Boolean,
        val asyncQueueing: Boolean,
        val rebuildPlayerPerOpen: Boolean,
        val releaseTimeoutMs: Long,
        val detachSurfaceTimeoutMs: Long,
        val keepScreenOn: Boolean,


        val videoSelector: String = if (hwDecodersOnly) SELECTOR_HW_ONLY else SELECTOR_DEFAULT,

        val mode: String = MODE_LIVE,

        val vod: Media3VodBuilders.VodConfig? = null,
    ) {
        /**
         * True only when both the mode is VOD and a VOD config was parsed, so callers can use vod
         * without a null check.
         */
        val isVod: Boolean get() = mode == MODE_VOD && vod != null
    }

    /**
     * Accepts any boxed Number (Int, Long, Double), so 2.9 later truncates to 2 via toInt; strings
     * or other types yield null and fall back to the default.
     */
    private fun num(map: Map<*, *>, key: String): Number? = map[key] as? Number

    /**
     * A non-Boolean value, such as the string "true", is ignored and the default is used.
     */
    private fun flag(map: Map<*, *>, key: String, default: Boolean): Boolean =
        map[key] as? Boolean ?: default


    /**
     * Clamps each buffer value so the DefaultLoadControl builder receives a consistent set; a null
     * map gives all defaults.
     */
    fun parseLoadProfile(args: Map<*, *>?): LoadProfile {
        val m = args ?: emptyMap<Any, Any>()
        val bufferForPlaybackMs =
            (num(m, "bufferForPlaybackMs")?.toInt() ?: DEF_PLAYBACK_MS).coerceAtLeast(0)
        val bufferForPlaybackAfterRebufferMs =
            (num(m, "bufferForPlaybackAfterRebufferMs")?.toInt() ?: DEF_AFTER_REBUFFER_MS)
                .coerceAtLeast(0)

        // minBufferMs is raised to at least both playback thresholds: minBufferMs=1000 with
        // defaults 2500 and 3000 becomes 3000.
        val minBufferMs =
            (num(m, "minBufferMs")?.toInt() ?: DEF_MIN_MS)
                .coerceAtLeast(maxOf(bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs))
        // maxBufferMs is never below minBufferMs: maxBufferMs=2000 after the example above becomes
        // 3000.
        val maxBufferMs =
            (num(m, "maxBufferMs")?.toInt() ?: DEF_MAX_MS).coerceAtLeast(minBufferMs)

        // Read as Long so a huge value clamps instead of wrapping: 5_000_000_000 becomes
        // Int.MAX_VALUE, and a negative value becomes 0, which buildLoadControl treats as unset.
        val targetBufferBytes =
            (num(m, "targetBufferBytes")?.toLong() ?: DEF_TARGET_BYTES.toLong())
                .coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

        // A request for 200_000 ms is capped at MAX_BACK_BUFFER_MS (120_000); negatives become 0.
        val backBufferMs = (num(m, "backBufferMs")?.toInt() ?: 0).coerceIn(0, MAX_BACK_BUFFER_MS)
        return LoadProfile(
            minBufferMs,
            maxBufferMs,
            bufferForPlaybackMs,
            bufferForPlaybackAfterRebufferMs,
            targetBufferBytes,
            backBufferMs,
        )
    }


    /**
     * Missing or malformed entries fall back to defaults; the result always has a valid mode and
     * selector.
     */
    fun parseSessionConfig(args: Map<*, *>?): SessionConfig {
        val m = args ?: emptyMap<Any, Any>()
        val lc = m["loadControl"] as? Map<*, *>

        // Any value other than "vod", including null or a misspelled mode, selects live mode.
        val mode = when (m["mode"] as? String) {
            MODE_VOD -> MODE_VOD
            else -> MODE_LIVE
        }

        // VOD settings are parsed only in VOD mode; in live mode any "vod" entry is ignored.
        val vod = if (mode == MODE_VOD) {
            Media3VodBuilders.parseVodConfig(m["vod"] as? Map<*, *>)
        } else null

        val legacyHw = m["hwDecodersOnly"] as? Boolean
        // Precedence: a recognised videoSelector string, then the boolean hwDecodersOnly key, then
        // the VOD hwStrict flag, then hwOnly. Example: VOD mode with neither key and hwStrict
        // false gives hwFirst, so hwDecodersOnly ends up false.
        val videoSelector = normalizeVideoSelector(m["videoSelector"] as? String)
            ?: when {
                legacyHw != null -> if (legacyHw) SELECTOR_HW_ONLY else SELECTOR_DEFAULT
                vod != null -> if (vod.hwStrict) SELECTOR_HW_STRICT else SELECTOR_HW_FIRST
                else -> SELECTOR_HW_ONLY
            }
        // Derived from the chosen selector, not from the raw key, so the two fields never
        // disagree.
        val hwDecodersOnly =
            videoSelector == SELECTOR_HW_ONLY || videoSelector == SELECTOR_HW_STRICT
        // Release timeout is clamped to 100..1000 ms and detach timeout to 100..500 ms, so 50
        // becomes 100 and 5000 becomes 1000.
        return SessionConfig(
            loadControl = parseLoadProfile(lc),
            hwDecodersOnly = hwDecodersOnly,
            asyncQueueing = flag(m, "asyncQueueing", true),
            rebuildPlayerPerOpen = flag(m, "rebuildPlayerPerOpen", false),
            releaseTimeoutMs = (num(m, "releaseTimeoutMs")?.toLong() ?: DEF_RELEASE_MS)
                .coerceIn(MIN_TIMEOUT_MS, MAX_RELEASE_MS),
            detachSurfaceTimeoutMs =
                (num(m, "detachSurfaceTimeoutMs")?.toLong() ?: DEF_DETACH_MS)
                    .coerceIn(MIN_TIMEOUT_MS, MAX_DETACH_MS),
            keepScreenOn = flag(m, "keepScreenOn", true),
            videoSelector = videoSelector,
            mode = mode,
            vod = vod,
        )
    }

    fun buildLoadControl(args: Map<*, *>?): DefaultLoadControl = buildLoadControl(parseLoadProfile(args))

    /**
     * Buffering stops at the byte target even if the time thresholds are not yet met, because time
     * is not prioritized over size.
     */
    fun buildLoadControl(p: LoadProfile): DefaultLoadControl {
        val builder = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                p.minBufferMs,
                p.maxBufferMs,
                p.bufferForPlaybackMs,
                p.bufferForPlaybackAfterRebufferMs,
            )

            .setPrioritizeTimeOverSizeThresholds(false)
        // A zero target leaves the builder's own byte target in place.
        if (p.targetBufferBytes > 0) builder.setTargetBufferBytes(p.targetBufferBytes)
        // The back buffer is kept from the preceding keyframe so seeking back can decode from it.
        if (p.backBufferMs > 0) builder.setBackBuffer(p.backBufferMs, /* retainBackBufferFromKeyframe */ true)
        return builder.build()
    }

    const val SELECTOR_HW_ONLY = "hwOnly"
    const val SELECTOR_HW_FIRST = "hwFirst"
    const val SELECTOR_DEFAULT = "default"

    const val SELECTOR_HW_STRICT = "hwStrict"

    /**
     * Returns the input only for the four known names; an unknown or null value yields null, which
     * lets parseSessionConfig fall through to its defaults.
     */
    fun normalizeVideoSelector(raw: String?): String? = when (raw) {
        SELECTOR_HW_ONLY, SELECTOR_HW_FIRST, SELECTOR_DEFAULT, SELECTOR_HW_STRICT -> raw
        else -> null
    }

    /**
     * Maps the boolean onto hwOnly or default and delegates to the string overload.
     */
    fun buildRenderersFactory(
        ctx: Context,
        hwOnly: Boolean,
        asyncQueueing: Boolean,
    ): DefaultRenderersFactory =
        buildRenderersFactory(ctx, if (hwOnly) SELECTOR_HW_ONLY else SELECTOR_DEFAULT, asyncQueueing)

    fun buildRenderersFactory(
        ctx: Context,
        videoSelector: String,
        asyncQueueing: Boolean,
    ): DefaultRenderersFactory {
        // Decoder fallback lets playback try the next decoder in the selector's list when one
        // fails to initialise; extension renderers are off.
        val factory = ApexRenderersFactory(ctx)

            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        // The default selector, and any unrecognised string, leave the factory's own codec
        // selector untouched.
        when (videoSelector) {
            SELECTOR_HW_ONLY -> factory.setMediaCodecSelector(hwOnlySelector())
            SELECTOR_HW_FIRST -> factory.setMediaCodecSelector(hwFirstSelector())
            SELECTOR_HW_STRICT -> factory.setMediaCodecSelector(hwStrictSelector())

        }
        // Async queueing is turned off only on request, before any codec is created; with
        // asyncQueueing=true nothing is called.
        if (!asyncQueueing) factory.forceDisableMediaCodecAsynchronousQueueing()
        return factory
    }

    /**
     * Non-video MIME types pass through. Video keeps only hardware decoders, but if none exist the
     * full list is returned so video can still play.
     */
    fun hwOnlySelector(): MediaCodecSelector = MediaCodecSelector { mimeType, secure, tunneling ->
        val all = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling)
        if (!MimeTypes.isVideo(mimeType)) {
            all
        } else {
            val hw = all.filter { it.hardwareAccelerated && !it.softwareOnly }
            if (hw.isNotEmpty()) hw else all
        }
    }

    fun hwFirstSelector(): MediaCodecSelector = MediaCodecSelector { mimeType, secure, tunneling ->
        val all = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling)
        if (!MimeTypes.isVideo(mimeType)) {
            all
        } else {

            // partition keeps the original order within each group, so the hardware decoders come
            // first in their listed order, followed by all others.
            val (hw, sw) = all.partition { it.hardwareAccelerated && !it.softwareOnly }
            hw + sw
        }
    }

    /**
     * Unlike hwOnly there is no fallback: a device without a hardware decoder for a video MIME
     * type gets an empty list and no video decoder for it.
     */
    fun hwStrictSelector(): MediaCodecSelector = MediaCodecSelector { mimeType, secure, tunneling ->
        val all = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling)
        if (!MimeTypes.isVideo(mimeType)) {
            all
        } else {

            all.filter { it.hardwareAccelerated && !it.softwareOnly }
        }
    }


    /**
     * Redirects between http and https are followed; both timeouts default to the private
     * constants below.
     */
    fun buildDataSourceFactory(
        userAgent: String?,
        headers: Map<String, String>,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
    ): HttpDataSource.Factory {
        val f = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(connectTimeoutMs)
            .setReadTimeoutMs(readTimeoutMs)
        // A null or blank user agent keeps the factory's default user agent.
        if (!userAgent.isNullOrBlank()) f.setUserAgent(userAgent)

        // These headers are sent as default request properties on every request the factory
        // creates.
        if (headers.isNotEmpty()) f.setDefaultRequestProperties(headers)
        return f
    }

    /**
     * Min and max live playback speed both 1.0 keep live streams at normal speed instead of
     * speeding up or slowing down to track the live edge.
     */
    fun buildMediaSource(url: String, mediaType: String, factory: DataSource.Factory): MediaSource {
        val item = MediaItem.Builder()
            .setUri(url)

            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setMinPlaybackSpeed(1.0f)
                    .setMaxPlaybackSpeed(1.0f)
                    .build(),
            )
            .build()
        return when (mediaType) {
            // HLS loads are retried at least 4 times on load errors; progressive loads at least
            // once.
            MEDIA_TYPE_HLS -> HlsMediaSource.Factory(factory)
                .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(4))
                .createMediaSource(item)
            MEDIA_TYPE_PROGRESSIVE -> ProgressiveMediaSource.Factory(factory)
                .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(1))
                .createMediaSource(item)
            else -> throw IllegalArgumentException("mediaType")
        }
    }

    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 12_000

    private const val MAX_BACK_BUFFER_MS = 120_000


    /**
     * Drops fragment, then query, then trailing slashes and lowercases before checking the
     * extension; for example ".../a.M3U8?t=1#x" yields "m3u8", and a URL with no recognised
     * extension yields "other".
     */
    fun urlToken(url: String): String {
        val path = url.substringBefore('#').substringBefore('?').trimEnd('/').lowercase()
        return when {
            path.endsWith(".m3u8") -> "m3u8"
            path.endsWith(".ts") -> "ts"
            else -> "other"
        }
    }

    /**
     * Name-based guess: known software prefixes and "sw" markers return false, and every other
     * name, including unknown vendors, returns true.
     */
    fun isHardwareDecoderName(name: String): Boolean {
        val n = name.lowercase()
        if (n.startsWith("c2.android.") || n.startsWith("omx.google.") || n.startsWith("omx.ffmpeg.")) {
            return false
        }
        if (n.contains(".sw.") || n.contains("hevcswvdec") || n.contains("swvdec")) return false
        return true
    }


    /**
     * Reports which compressed audio encodings the current audio route accepts, in a fixed key
     * order. Any Throwable yields null, and buildCapabilities then leaves out the "passthrough"
     * key.
     */
    fun passthroughCapabilities(ctx: Context): Map<String, Boolean>? {
        return try {
            val caps = AudioCapabilities.getCapabilities(ctx, AudioAttributes.DEFAULT, null)
            linkedMapOf(
                "ac3" to caps.supportsEncoding(AudioFormat.ENCODING_AC3),
                "eac3" to caps.supportsEncoding(AudioFormat.ENCODING_E_AC3),
                "dts" to caps.supportsEncoding(AudioFormat.ENCODING_DTS),
                "dtsHd" to caps.supportsEncoding(AudioFormat.ENCODING_DTS_HD),
                "truehd" to caps.supportsEncoding(AudioFormat.ENCODING_DOLBY_TRUEHD),
            )
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Without a Context the passthrough check is skipped.
     */
    fun buildCapabilities(ctx: Context? = null): Map<String, Any> {
        val videoDecoders = ArrayList<Map<String, Any>>()

        // Every listed audio MIME starts as false, so the map always has all keys even if no
        // decoder matches.
        val audioCapabilities = HashMap<String, Boolean>().apply {
            for (mime in CAPABILITY_AUDIO_MIMES) put(mime, false)
        }

        // If codec enumeration throws, the map is still returned with whatever decoders and audio
        // flags were collected up to that point.
        try {
            val codecInfos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            for (info in codecInfos) {
                // Only decoders are reported; encoders are skipped.
                if (info.isEncoder) continue

                val name = info.name.lowercase()
                val isSoftware = name.startsWith("omx.google") || name.startsWith("c2.android")
                // From Android Q on, the platform flags decide; on older releases the name prefix
                // is the only signal.
                val isHardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    info.isHardwareAccelerated && !info.isSoftwareOnly
                } else {
                    !isSoftware
                }
                val isSoftwareCodec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    info.isSoftwareOnly
                } else {
                    isSoftware
                }

                // Each decoder adds one entry per supported video MIME type in the list, so a
                // decoder handling AVC and HEVC produces two entries.
                for (mime in info.supportedTypes) {
                    if (CAPABILITY_VIDEO_MIMES.any { it.equals(mime, ignoreCase = true) }) {

                        // Checks 3840x2160 at 30 fps; a codec without video capabilities or one
                        // that throws counts as false.
                        val is4K30 = try {
                            val caps = info.getCapabilitiesForType(mime)
                            val vc = caps.videoCapabilities
                            vc?.areSizeAndRateSupported(3840, 2160, 30.0) ?: false
                        } catch (e: Exception) {
                            false
                        }

                        videoDecoders.add(
                            mapOf(
                                "mime" to mime,
                                "name" to info.name,
                                "hardware" to isHardware,
                                "softwareOnly" to isSoftwareCodec,
                                "uhd30" to is4K30,
                            ),
                        )
                    }
                    // Matching ignores case, but the key stays in the spelling used in
                    // CAPABILITY_AUDIO_MIMES.
                    for (audioMime in CAPABILITY_AUDIO_MIMES) {
                        if (mime.equals(audioMime, ignoreCase = true)) {
                            audioCapabilities[audioMime] = true
                        }
                    }
                }
            }
        } catch (e: Exception) {

        }

        val caps = HashMap<String, Any>(10).apply {
            put("apiLevel", Build.VERSION.SDK_INT)
            put("media3", MEDIA3_VERSION)
            put("video", videoDecoders)
            put("audio", audioCapabilities)
            put("vodApi", VOD_API_VERSION)
            put("extractors", CAPABILITY_EXTRACTORS)
            put("textFormats", CAPABILITY_TEXT_FORMATS)
        }
        if (ctx != null) {
            // Added only when a Context was given and the passthrough query succeeded.
            passthroughCapabilities(ctx)?.let { caps["passthrough"] = it }
        }
        return caps
    }

    private val CAPABILITY_VIDEO_MIMES = listOf(
        "video/hevc",
        "video/avc",
        "video/mpeg2",
        "video/x-vnd.on2.vp9",
        "video/av01",
        "video/mp4v-es",
        "video/dolby-vision",
        "video/3gpp",
    )

    private val CAPABILITY_AUDIO_MIMES = listOf(
        "audio/ac3",
        "audio/eac3",
        "audio/mp4a-latm",
        "audio/mpeg",
        "audio/mpeg-L2",
        "audio/vnd.dts",
        "audio/opus",
        "audio/flac",
        "audio/vorbis",
        "audio/true-hd",
        "audio/vnd.dts.hd",
        "audio/eac3-joc",
    )

    /**
     * Reported as the "media3" entry of the capabilities map.
     */
    const val MEDIA3_VERSION = "1.3.1"

    private val CAPABILITY_EXTRACTORS = listOf(
        "mp4", "fmp4", "matroska", "webm", "ts", "ps", "avi", "flv",
        "ogg", "wav", "flac", "mp3", "adts", "ac3", "ac4", "amr",
    )
    private val CAPABILITY_TEXT_FORMATS = listOf(
        "srt", "ssa", "vtt", "ttml", "tx3g", "cea608", "cea708", "pgs", "dvb",
    )

    class ErrorInfo(
        val code: Int,
        val codeName: String,
        val category: String,
        val httpStatus: Int?,
    )

    /**
     * The HTTP status is looked up only for the bad-HTTP-status error code; for every other code
     * httpStatus is null.
     */
    fun classifyError(e: PlaybackException): ErrorInfo {
        val code = e.errorCode
        val category = categoryFor(code)
        val http = if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            httpStatusOf(e)
        } else null
        return ErrorInfo(code, e.errorCodeName, category, http)
    }

    /**
     * Several groups share the "unsupported" category (container, manifest and decoder format
     * errors); any code not listed maps to "unknown".
     */
    fun categoryFor(code: Int): String = when (code) {
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> "behind-live"
        PlaybackException.ERROR_CODE_TIMEOUT -> "timeout"
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "http"
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED,
        -> "network"
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        -> "parsing"
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        -> "unsupported"
        PlaybackException.ERROR_CODE_DECODING_FAILED -> "decoding"
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        -> "decoder-init"
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        -> "unsupported"
        PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
        PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED,
        PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED,
        PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED,
        -> "audio"
        else -> "unknown"
    }

    /**
     * Starts at e.cause, not at e itself, and returns the first InvalidResponseCodeException found
     * within CHAIN_SCAN_MAX links.
     */
    private fun httpStatusOf(e: PlaybackException): Int? {
        var cause: Throwable? = e.cause
        var hops = 0
        while (cause != null && hops < CHAIN_SCAN_MAX) {
            if (cause is HttpDataSource.InvalidResponseCodeException) return cause.responseCode
            cause = cause.cause
            hops++
        }
        return null
    }

    /**
     * Collects up to 10 simple class names from outermost to innermost, reverses them so the root
     * cause comes first, and keeps the first 4. A chain A caused by B caused by C gives "C < B <
     * A".
     */
    fun describeCause(e: Throwable): String {
        val names = ArrayList<String>(CHAIN_SCAN_MAX)
        var t: Throwable? = e
        var hops = 0
        while (t != null && hops < CHAIN_SCAN_MAX) {
            names.add(safeClassName(t))

            // The cause getter is wrapped because a throwable can override it; a cause that points
            // back to itself ends the loop, and the hop limit ends longer cycles.
            val next = runCatching { t!!.cause }.getOrNull()
            t = if (next === t) null else next
            hops++
        }

        return redact(names.asReversed().take(CHAIN_NAMES_MAX).joinToString(" < "))
    }

    /**
     * Keeps only ASCII letters, digits, underscore and dollar, up to 40 characters. An anonymous
     * class has an empty simple name and becomes "Anon".
     */
    private fun safeClassName(t: Throwable): String {
        val raw = runCatching { t.javaClass.simpleName }.getOrNull().orEmpty()
        val sb = StringBuilder(raw.length.coerceAtMost(CLASS_NAME_MAX))
        for (c in raw) {
            if (sb.length >= CLASS_NAME_MAX) break
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '_' || c == '$') sb.append(c)
        }
        return sb.ifEmpty { "Anon" }.toString()
    }

    /**
     * Null or empty input gives an empty string. The replacement order matters: whole URLs and
     * credentials go first so later host and path patterns do not match inside them.
     * Host-with-port comes before dotted host so the port is absorbed into one "<host>". The
     * 200-character cap applies after replacement.
     */
    fun redact(s: String?): String {
        if (s.isNullOrEmpty()) return ""
        return s.replace(URL_RE, "<url>")
            .replace(CRED_RE, "<cred>")
            .replace(QUOTED_HOST_RE, "$1<host>")
            .replace(CLEARTEXT_RE, "$1<host>")
            .replace(CONNECT_HOST_RE, "$1<host>")
            .replace(IPV4_RE, "<ip>")
            .replace(IPV6_RE, "<ip>")
            .replace(HOST_PORT_RE, "<host>")
            .replace(DOTTED_HOST_RE, "<host>")
            .replace(PATH_RE, "<path>")
            .replace(CONTROL_RE, " ")
            .take(REDACT_MAX)
    }

    private const val MAX_DETACH_MS = 500L
    private const val CHAIN_SCAN_MAX = 10
    private const val CHAIN_NAMES_MAX = 4
    private const val CLASS_NAME_MAX = 40

    private const val REDACT_MAX = 200

    /**
     * Defaults applied by parseLoadProfile when a key is absent or not a Number.
     */
    private const val DEF_MIN_MS = 5_000
    private const val DEF_MAX_MS = 12_000
    private const val DEF_PLAYBACK_MS = 2_500
    private const val DEF_AFTER_REBUFFER_MS = 3_000
    private const val DEF_TARGET_BYTES = 40 * 1024 * 1024
    private const val DEF_RELEASE_MS = 500L
    private const val MAX_RELEASE_MS = 1_000L
    private const val DEF_DETACH_MS = 500L
    /**
     * Lower bound shared by the release and detach timeouts.
     */
    private const val MIN_TIMEOUT_MS = 100L

    private val URL_RE = Regex("[A-Za-z][A-Za-z0-9+.\\-]*://\\S+")
    /**
     * Matches user:password@host style text that is not part of a URL already replaced.
     */
    private val CRED_RE = Regex("[^\\s/@:]+:[^\\s/@]+@[^\\s/]+")
    private val QUOTED_HOST_RE = Regex("(?i)(host\\s*)[\"'][^\"']*[\"']")
    private val CLEARTEXT_RE = Regex("(?i)(traffic to )\\S+")
    private val CONNECT_HOST_RE =
        Regex("(?i)((?:connect(?:ed)? to|resolve host|host ?name|certificate for) )[^\\s/(\"']+")
    private val IPV4_RE = Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d{1,5})?\\b")
    /**
     * Needs at least two colons, and the lookarounds stop it matching inside longer alphanumeric
     * or colon runs, such as a time like 12:30.
     */
    private val IPV6_RE =
        Regex("(?<![A-Za-z0-9:])\\[?(?:[0-9A-Fa-f]{0,4}:){2,7}[0-9A-Fa-f]{0,4}\\]?(?![A-Za-z0-9:])")

    private val HOST_PORT_RE = Regex("\\b[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+:\\d{2,5}\\b")
    private val DOTTED_HOST_RE =
        Regex("\\b(?=[A-Za-z0-9.-]*[A-Za-z])[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+\\b")

    /**
     * Only paths with at least three segments are replaced, such as "/a/b/c"; a leading slash
     * preceded by a letter or digit does not start a match.
     */
    private val PATH_RE = Regex("(?<![A-Za-z0-9])/(?:[^\\s/\"']+/){2,}[^\\s\"']*")
    /**
     * Carriage returns, newlines and tabs collapse to one space so the result stays on one line.
     */
    private val CONTROL_RE = Regex("[\\r\\n\\t]+")
}
