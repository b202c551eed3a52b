package app.pelnorel.tv.media3

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.ColorInfo
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor
import java.util.Locale

// Pure VOD configuration in, Media3 VOD components out.

object Media3VodBuilders {

  // --- Constants ---

  /// Progress tick default / bounds.
  const val DEF_PROGRESS_MS: Int = 500
  const val MIN_PROGRESS_MS: Int = 250
  const val MAX_PROGRESS_MS: Int = 2000

  /// Network timeouts default / bounds.
  const val DEF_CONNECT_MS: Int = 10_000
  const val DEF_READ_MS: Int = 12_000
  const val MIN_NET_MS: Int = 3_000
  const val MAX_NET_MS: Int = 30_000

  /// LoadErrorHandlingPolicy retry default / bounds.
  const val DEF_LOAD_RETRY: Int = 3
  const val MAX_LOAD_RETRY: Int = 10

  const val PAUSED_PROGRESS_MS: Long = 2000L

  const val CUE_MIN_GAP_MS: Long = 120L

  /// Playback-speed bounds.
  const val MIN_SPEED: Float = 0.5f
  const val MAX_SPEED: Float = 2.0f

  const val SEEK_EXACT = "exact"
  const val SEEK_CLOSEST_SYNC = "closestSync"
  const val SEEK_PREVIOUS_SYNC = "previousSync"

  const val TEXT_AUTO = "auto"
  const val TEXT_OFF = "off"

  // --- Accept-Ranges tokens ---

  const val ACCEPT_BYTES = "bytes"
  const val ACCEPT_NONE = "none"
  const val ACCEPT_ABSENT = "absent"

  // Sanitize limits.
  private const val LABEL_MAX = 48
  private const val ID_MAX = 40
  private const val MIME_MAX = 40
  private const val LANG_TAGS_MAX = 3
  private const val TRACKS_PER_TYPE_MAX = 24
  private const val CUE_CHARS_MAX = 200
  private const val CUE_COUNT_MAX = 4
  private const val CUE_TOTAL_MAX = 480

  // --- Typed args ---

  /**
   * VOD configuration; [parseVodConfig] clamps the numerics and
   * normalizes the strings.
   */
  class VodConfig(
    val progressIntervalMs: Int,
    val seekMode: String,
    val textMode: String,
    val preferredAudioLangs: List<String>,
    val preferredTextLangs: List<String>,
    val handleAudioFocus: Boolean,
    val hwStrict: Boolean,
    val rangeGuard: Boolean,
    val contentTypeGuard: Boolean,
    val connectTimeoutMs: Int,
    val readTimeoutMs: Int,
  )

  /**
   * Open payload: start position, autoplay flag and load retry count.
   */
  class VodOpen(
    val startPositionMs: Long,
    val playWhenReady: Boolean,
    val loadRetry: Int,
  )

  /** Error carried by code. */
  class VodApiException(val code: String) : RuntimeException(code)

  fun parseVodConfig(args: Map<*, *>?): VodConfig {
    val a = args ?: emptyMap<Any?, Any?>()
    /**
     * Any Number is accepted, and toInt truncates before clamping. For example, 100.9 becomes 100,
     * which is then raised to 250.
     */
    fun num(key: String): Number? = a[key] as? Number
    fun flag(key: String, def: Boolean): Boolean {
      // A value that is not a Boolean, including a string "true", falls back to the default.
      return (a[key] as? Boolean) ?: def
    }
    return VodConfig(
      progressIntervalMs = (num("progressIntervalMs")?.toInt() ?: DEF_PROGRESS_MS)
        .coerceIn(MIN_PROGRESS_MS, MAX_PROGRESS_MS),
      seekMode = normalizeSeekMode(a["seekMode"] as? String),
      textMode = if (a["textMode"] as? String == TEXT_OFF) TEXT_OFF else TEXT_AUTO,
      preferredAudioLangs = parseLangTags(a["preferredAudioLangs"]),
      preferredTextLangs = parseLangTags(a["preferredTextLangs"]),
      handleAudioFocus = flag("handleAudioFocus", false),
      hwStrict = flag("hwStrict", false),
      rangeGuard = flag("rangeGuard", true),
      contentTypeGuard = flag("contentTypeGuard", true),
      connectTimeoutMs = (num("connectTimeoutMs")?.toInt() ?: DEF_CONNECT_MS)
        .coerceIn(MIN_NET_MS, MAX_NET_MS),
      readTimeoutMs = (num("readTimeoutMs")?.toInt() ?: DEF_READ_MS)
        .coerceIn(MIN_NET_MS, MAX_NET_MS),
    )
  }

  fun parseVodOpen(args: Map<*, *>?): VodOpen {
    val a = args ?: emptyMap<Any?, Any?>()
    fun num(key: String): Number? = a[key] as? Number
    fun flag(key: String, def: Boolean): Boolean {
      return (a[key] as? Boolean) ?: def
    }
    return VodOpen(
      startPositionMs = (num("startPositionMs")?.toLong() ?: 0L).coerceAtLeast(0L),
      playWhenReady = flag("playWhenReady", true),
      loadRetry = (num("loadRetry")?.toInt() ?: DEF_LOAD_RETRY)
        .coerceIn(0, MAX_LOAD_RETRY),
    )
  }

  // --- Pure clamps / parsers ---

  fun normalizeSeekMode(raw: String?): String = when (raw) {
    SEEK_CLOSEST_SYNC -> SEEK_CLOSEST_SYNC
    SEEK_PREVIOUS_SYNC -> SEEK_PREVIOUS_SYNC
    else -> SEEK_EXACT
  }

  private val LANG_RE = Regex("[A-Za-z-]{2,8}")

  fun parseLangTags(raw: Any?): List<String> {
    // A non-list gives no tags. Only the first three entries that fully match 2–8 letters or
    // hyphens are kept, and duplicates stay.
    val list = raw as? List<*> ?: return emptyList()
    val out = ArrayList<String>(LANG_TAGS_MAX)
    for (item in list) {
      if (out.size >= LANG_TAGS_MAX) break
      val t = (item as? String)?.trim() ?: continue
      if (!LANG_RE.matches(t)) continue
      out.add(t.lowercase(Locale.ROOT))
    }
    return out
  }

  fun clampSpeed(v: Float): Float =
    if (v.isNaN()) 1f else v.coerceIn(MIN_SPEED, MAX_SPEED)

  /**
   * Sanitize free-text (labels, ids, metadata strings): ISO control
   * characters, spaces and unicode line/paragraph separators become a
   * single space per run, leading runs are dropped, the length is bounded
   * and the end trimmed.
   */
  fun sanitizeDisplay(s: String?, max: Int): String {
    if (s.isNullOrEmpty() || max <= 0) return ""
    val out = StringBuilder(minOf(s.length, max))
    // Starting as true drops leading separators. For example, "  a\t\tb " becomes "a b".
    var lastSpace = true
    for (c in s) {
      // The limit is checked before each char, and trimEnd may shorten the result below max.
      if (out.length >= max) break
      val sep = c.isISOControl() || c == ' ' || c == '\u2028' || c == '\u2029'
      if (sep) {
        if (!lastSpace) {
          out.append(' ')
          lastSpace = true
        }
        continue
      }
      out.append(c)
      lastSpace = false
    }
    return out.toString().trimEnd()
  }

  /**
   * Sanitize subtitle text: line breaks and unicode line/paragraph
   * separators become one '\n' between fragments, space/tab/no-break-space
   * runs become one space, ISO-control characters, lone surrogate halves,
   * zero-width space, the BOM and bidi embeddings/overrides are dropped,
   * and the length is bounded without splitting a code point.
   */
  fun sanitizeCue(s: CharSequence?, max: Int): String {
    if (s.isNullOrEmpty() || max <= 0) return ""
    val text = s.toString()
    val out = StringBuilder(minOf(text.length, max))
    var i = 0
    var lastNewline = false
    var pendingSpace = false
    while (i < text.length) {
      val cp = Character.codePointAt(text, i)
      val charCount = Character.charCount(cp)
      i += charCount
      when {
        cp == '\n'.code || cp == '\r'.code || cp == 0x2028 || cp == 0x2029 -> {
          pendingSpace = false
          lastNewline = true
        }
        cp == ' '.code || cp == '\t'.code || cp == 0x00A0 ->
          pendingSpace = true
        // Character.codePointAt returns an unpaired surrogate as its own value, so it lands in
        // this range.
        cp in 0xD800..0xDFFF -> continue // lone surrogate half
        Character.isISOControl(cp) -> continue
        cp == 0x200B || cp == 0xFEFF -> continue // zero-width, BOM
        cp in 0x202A..0x202E -> continue // bidi embedding/override
        else -> {
          // The separator goes only between kept characters, so leading and trailing breaks and
          // spaces are dropped. A pending newline wins over a pending space.
          val needSep = out.isNotEmpty() && (lastNewline || pendingSpace)
          // The limit counts the separator and the whole code point. A pair that would not fit
          // stops the output instead of being split.
          if (out.length + (if (needSep) 1 else 0) + charCount > max) break
          if (needSep) out.append(if (lastNewline) '\n' else ' ')
          out.appendCodePoint(cp)
          pendingSpace = false
          lastNewline = false
        }
      }
    }
    return finishCue(out)
  }

  private fun finishCue(out: StringBuilder): String {
    // A cue made only of spaces, newlines, directional marks (LRM, RLM,
    // ALM) and bidi isolates (FSI..PDI) carries no text and becomes empty.
    var i = 0
    // This only tests the text. If any real character is found, the original text is returned
    // unchanged.
    while (i < out.length) {
      val c = out[i]
      val mark = c == ' ' || c == '\n' ||
        c == 0x200E.toChar() || c == 0x200F.toChar() || c == 0x061C.toChar() ||
        c in 0x2066.toChar()..0x2069.toChar()
      if (!mark) return out.toString()
      i++
    }
    return ""
  }

  /**
   * A cue is rendered from the sanitized, DISTINCT text fragments joined by
   * '\n' (at most [CUE_COUNT_MAX] fragments), bounded to [CUE_TOTAL_MAX]
   * chars without ending on a high surrogate.
   */
  fun cueText(parts: List<CharSequence?>): String {
    val seen = LinkedHashSet<String>()
    for (p in parts) {
      // Only distinct non-empty fragments count toward the limit. Duplicates and blanks are
      // skipped without using a slot.
      if (seen.size >= CUE_COUNT_MAX) break
      val fragment = sanitizeCue(p, CUE_CHARS_MAX)
      if (fragment.isNotEmpty()) seen.add(fragment)
    }
    val joined = seen.joinToString("\n")
    // Four fragments of 200 chars plus three separators give 803 chars, so truncation to 480 can
    // happen. If index 479 is a high surrogate, the cut moves to 479 so the pair is not split.
    return if (joined.length <= CUE_TOTAL_MAX) joined else
      joined.substring(
        0,
        if (Character.isHighSurrogate(joined[CUE_TOTAL_MAX - 1])) CUE_TOTAL_MAX - 1
        else CUE_TOTAL_MAX,
      ).trimEnd()
  }

  fun sanitizeMime(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    // Parameters are dropped and disallowed chars are removed, not replaced. For example,
    // "Video/MP4; codecs=x" becomes "video/mp4".
    val base = raw.substringBefore(';').trim().lowercase(Locale.ROOT)
    val out = StringBuilder(minOf(base.length, MIME_MAX))
    for (c in base) {
      if (out.length >= MIME_MAX) break
      if (c in 'a'..'z' || c in '0'..'9' || c == '.' || c == '+' ||
        c == '/' || c == '_' || c == '-'
      ) {
        out.append(c)
      }
    }
    return out.toString()
  }

  // --- Pure HTTP logic ---

  fun acceptRangesToken(raw: String?): String = when (raw?.trim()?.lowercase(Locale.ROOT)) {
    ACCEPT_BYTES -> ACCEPT_BYTES
    ACCEPT_NONE -> ACCEPT_NONE
    else -> ACCEPT_ABSENT
  }

  /** Total object size from `Content-Range: bytes a-b/total`; -1 if absent. */
  fun parseContentRangeTotal(raw: String?): Long {
    if (raw.isNullOrBlank()) return -1L
    val slash = raw.lastIndexOf('/')
    if (slash < 0) return -1L
    // "bytes 0-99/1234" gives 1234. A missing slash, a non-numeric total or a negative total gives
    // -1.
    return raw.substring(slash + 1).trim().toLongOrNull()?.takeIf { it >= 0 } ?: -1L
  }

  /** Text / XML / JSON masquerading as media. */
  fun isRejectedContentType(raw: String?): Boolean {
    // A missing or blank Content-Type is never rejected.
    if (raw.isNullOrBlank()) return false
    val t = raw.substringBefore(';').trim().lowercase(Locale.ROOT)
    return t.startsWith("text/") || t == "application/json" ||
      t == "application/xml" || t == "application/xhtml+xml"
  }

  /**
   * Unknown modes fall back to EXACT, the same as in normalizeSeekMode.
   */
  fun seekParameters(mode: String?): SeekParameters = when (mode) {
    SEEK_CLOSEST_SYNC -> SeekParameters.CLOSEST_SYNC
    SEEK_PREVIOUS_SYNC -> SeekParameters.PREVIOUS_SYNC
    else -> SeekParameters.EXACT
  }

  // --- Media3 factories ---

  /** Mutable transport state shared by the data sources of one source. */
  class RangeState {
    /**
     * These fields are volatile because the data sources of one source may run on loader threads
     * other than the reader's.
     */
    @Volatile var sourceReported = false
    @Volatile var acceptRanges: String = ACCEPT_ABSENT
    @Volatile var rangeIgnored = false
  }

  /** Thrown when a seek-positioned open would silently download from byte 0. */
  class RangeGuardException :
    DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)

  fun interface SourceListener {
    fun onSource(
      acceptRanges: String,
      contentLength: Long,
      status: Int,
      contentType: String,
      redirects: Int,
    )
  }

  fun interface RangeIgnoredListener {
    fun onRangeIgnored(positionBytes: Long, status: Int)
  }

  private fun header(h: Map<String, List<String>>, name: String): String? {
    for ((k, v) in h) {
      // The name match ignores case, and only the first value of a repeated header is used.
      if (k.equals(name, ignoreCase = true)) return v.firstOrNull()
    }
    return null
  }

  /**
   * HTTP factory for VOD: cross-protocol redirects on, explicit timeouts,
   * custom UA + headers, and — when [contentTypeGuard] — the text/xml/json
   * predicate so an error body is never parsed as media.
   */
  fun buildVodHttpFactory(
    userAgent: String?,
    headers: Map<String, String>,
    connectTimeoutMs: Int,
    readTimeoutMs: Int,
    contentTypeGuard: Boolean,
  ): DefaultHttpDataSource.Factory {
    val f = DefaultHttpDataSource.Factory()
      .setAllowCrossProtocolRedirects(true)
      .setConnectTimeoutMs(connectTimeoutMs)
      .setReadTimeoutMs(readTimeoutMs)
    // A blank user agent keeps the factory default.
    if (!userAgent.isNullOrBlank()) f.setUserAgent(userAgent)
    if (headers.isNotEmpty()) f.setDefaultRequestProperties(headers)
    if (contentTypeGuard) {
      // The predicate returns true to accept a response. A rejected type makes the HTTP data
      // source fail the open instead of handing the body to an extractor.
      f.setContentTypePredicate { ct -> !isRejectedContentType(ct) }
    }
    return f
  }

  /**
   * MediaSource for HLS or a single progressive file. HLS goes through
   * HlsMediaSource as-is. For progressive every created HttpDataSource is
   * wrapped in a [RangeGuardDataSource]: the first response's Accept-Ranges,
   * Content-Length/Content-Range, status and Content-Type are reported once
   * via [onSource] and stored in [state]; with [VodConfig.rangeGuard] a
   * positioned open (dataSpec.position > 0) after an observed
   * `Accept-Ranges: none` or an ignored range throws [RangeGuardException]
   * before any fetch. When a positioned open returns 200, the flag is
   * latched and [onRangeIgnored] fires once.
   */
  fun buildVodMediaSource(
    url: String,
    mediaType: String,
    vod: VodConfig,
    loadRetry: Int,
    http: DefaultHttpDataSource.Factory,
    state: RangeState,
    onSource: SourceListener,
    onRangeIgnored: RangeIgnoredListener,
  ): MediaSource {
    val item = MediaItem.fromUri(url)
    // The int is the minimum retry count for loadable errors.
    val loadPolicy = DefaultLoadErrorHandlingPolicy(loadRetry)
    return when (mediaType) {
      Media3Builders.MEDIA_TYPE_HLS -> HlsMediaSource.Factory(http)
        .setLoadErrorHandlingPolicy(loadPolicy)
        .createMediaSource(item)
      Media3Builders.MEDIA_TYPE_PROGRESSIVE -> {
        // Every created data source is new but shares one RangeState, so what one load observes
        // also guards later loads, such as seeks.
        val factory = DataSource.Factory {
          RangeGuardDataSource(
            inner = http.createDataSource(),
            state = state,
            guard = vod.rangeGuard,
            onSource = onSource,
            onRangeIgnored = onRangeIgnored,
          )
        }
        ProgressiveMediaSource.Factory(
          factory,
          HeaderAwareExtractors(vod.rangeGuard),
        )
          .setLoadErrorHandlingPolicy(loadPolicy)
          .createMediaSource(item)
      }
      else -> throw IllegalArgumentException("mediaType")
    }
  }

  /**
   * Response-header-aware extractor flags. When the range guard is on and
   * the server sends `Accept-Ranges: none`, the Matroska extractor is told
   * not to seek for Cues.
   */
  class HeaderAwareExtractors(private val rangeGuard: Boolean) : ExtractorsFactory {
    /**
     * Without response headers there is nothing to inspect, so default flags apply.
     */
    override fun createExtractors(): Array<Extractor> =
      DefaultExtractorsFactory().createExtractors()

    override fun createExtractors(
      uri: Uri,
      responseHeaders: Map<String, List<String>>,
    ): Array<Extractor> {
      val rangeNone = rangeGuard && acceptRangesToken(
        header(responseHeaders, "Accept-Ranges"),
      ) == ACCEPT_NONE
      val f = DefaultExtractorsFactory()
      if (rangeNone) {
        // Without ranges, seeking to the Cues element would need a new request from a later
        // offset. This flag stops the extractor from doing that.
        f.setMatroskaExtractorFlags(MatroskaExtractor.FLAG_DISABLE_SEEK_FOR_CUES)
      }
      return f.createExtractors(uri, responseHeaders)
    }
  }

  /**
   * Passthrough DataSource over an HttpDataSource that observes responses
   * and enforces the range guard at [open]. Everything else delegates.
   * Observation failures never break a load.
   */
  class RangeGuardDataSource(
    private val inner: HttpDataSource,
    private val state: RangeState,
    private val guard: Boolean,
    private val onSource: SourceListener,
    private val onRangeIgnored: RangeIgnoredListener,
  ) : DataSource {

    override fun addTransferListener(transferListener: TransferListener) =
      inner.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
      val positioned = dataSpec.position > 0L
      // Reject a seek-positioned open before any request once ranges are known to fail. Otherwise
      // the server would stream again from byte 0 and the data would be read as if it began at the
      // seek offset. Opens at position 0 are never blocked.
      if (positioned && guard && (state.rangeIgnored || state.acceptRanges == ACCEPT_NONE)) {
        throw RangeGuardException()
      }
      val length = inner.open(dataSpec)
      // Observation runs only after inner.open, because status and headers exist only then.
      // runCatching keeps a failure in parsing or in a listener from failing a load that has
      // already opened.
      runCatching { observe(dataSpec, positioned) }
      return length
    }

    private fun observe(dataSpec: DataSpec, positioned: Boolean) {
      val status = inner.responseCode
      val headers = inner.responseHeaders
      // The first response seen by any data source sharing this state is the only one reported.
      if (!state.sourceReported) {
        // Reported once, from the first response.
        state.sourceReported = true
        val accept = acceptRangesToken(header(headers, "Accept-Ranges"))
        state.acceptRanges = accept
        // A 206 may carry "bytes a-b/TOTAL" (total = object length) OR be
        // open-ended "bytes a-/*" — then the total is unknown and -1 is
        // reported.
        val contentLength = if (status == 206) {
          parseContentRangeTotal(header(headers, "Content-Range"))
        } else {
          header(headers, "Content-Length")?.trim()?.toLongOrNull()
            ?.takeIf { it >= 0 } ?: -1L
        }
        // A response URI differing from the requested one counts as a redirect.
        val responseUri = inner.uri
        // Only 0 or 1 is reported. This compares the final URI with the requested one, so it does
        // not count hops.
        val crossed = responseUri != null && responseUri != dataSpec.uri
        onSource.onSource(
          accept,
          contentLength,
          status,
          sanitizeMime(header(headers, "Content-Type")),
          if (crossed) 1 else 0,
        )
      }
      // A positioned open that RETURNS 200 ignored the Range request and
      // replays from byte 0; latched so it is reported exactly once.
      if (positioned && status == 200 && !state.rangeIgnored) {
        state.rangeIgnored = true
        onRangeIgnored.onRangeIgnored(dataSpec.position, status)
      }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
      inner.read(buffer, offset, length)

    override fun getUri(): Uri? = inner.uri

    override fun getResponseHeaders(): Map<String, List<String>> = inner.responseHeaders

    override fun close() = inner.close()
  }

  // --- Capability mapping ---

  /** Per-track decoder verdicts via MediaCodecUtil (no MediaCodecList). */
  class DecoderVerdict(val hwCapable: Boolean?, val swCapable: Boolean?)

  fun videoVerdict(f: Format): DecoderVerdict {
    if (f.sampleMimeType == null) return DecoderVerdict(null, null)
    /**
     * Any failure gives null, null, meaning unknown, which differs from false, meaning no decoder.
     */
    return try {
      var infos: List<MediaCodecInfo> = MediaCodecUtil.getDecoderInfosSoftMatch(
        MediaCodecSelector.DEFAULT, f, false, false,
      )
      // This fallback is used only when no decoder matches the format's own MIME type.
      if (infos.isEmpty()) {
        infos = MediaCodecUtil.getAlternativeDecoderInfos(
          MediaCodecSelector.DEFAULT, f, false, false,
        )
      }
      var hw = false
      var sw = false
      for (info in infos) {
        val supported = try {
          info.isFormatSupported(f)
        } catch (_: Exception) {
          false
        }
        if (supported) {
          // Hardware is claimed only for accelerated codecs that are not software-only. Every
          // other supporting codec counts as software.
          if (info.hardwareAccelerated && !info.softwareOnly) hw = true else sw = true
        }
      }
      DecoderVerdict(hw, sw)
    } catch (_: Throwable) {
      DecoderVerdict(null, null)
    }
  }

  private fun isBitmapSubtitle(mime: String?): Boolean =
    mime == MimeTypes.APPLICATION_PGS ||
      mime == MimeTypes.APPLICATION_DVBSUBS ||
      mime == MimeTypes.APPLICATION_VOBSUB

  fun tracksMap(tracks: Tracks, rev: Int): Map<String, Any?> {
    val video = ArrayList<HashMap<String, Any?>>()
    val audio = ArrayList<HashMap<String, Any?>>()
    val text = ArrayList<HashMap<String, Any?>>()
    var sawAudio = false
    var selAudio = false
    var selAudioSupported = false
    for ((groupIndex, group) in tracks.groups.withIndex()) {
      val type = group.type
      // Image and metadata groups are skipped. Because the index runs over all groups, "group"
      // stays an index into tracks.groups.
      if (type != C.TRACK_TYPE_VIDEO && type != C.TRACK_TYPE_AUDIO &&
        type != C.TRACK_TYPE_TEXT
      ) continue
      for (t in 0 until group.length) {
        val f = group.getTrackFormat(t)
        val support = group.getTrackSupport(t)
        val selected = group.isTrackSelected(t)
        val map = HashMap<String, Any?>(20)
        map["group"] = groupIndex
        map["index"] = t
        map["id"] = sanitizeDisplay(f.id, ID_MAX)
        map["selected"] = selected
        map["supported"] = group.isTrackSupported(t)
        map["support"] = support
        map["mime"] = f.sampleMimeType
        map["codecs"] = f.codecs
        map["bitrate"] = f.bitrate
        when (type) {
          C.TRACK_TYPE_VIDEO -> {
            // Tracks past the per-type cap are dropped after their common fields are filled.
            if (video.size >= TRACKS_PER_TYPE_MAX) continue
            map["width"] = f.width
            map["height"] = f.height
            map["frameRate"] = f.frameRate.toDouble()
            map["hdr"] = ColorInfo.isTransferHdr(f.colorInfo)
            val bits = f.colorInfo?.lumaBitdepth ?: -1
            if (bits > 0) map["bitDepth"] = bits
            val v = videoVerdict(f)
            if (v.hwCapable != null) map["hwCapable"] = v.hwCapable
            if (v.swCapable != null) map["swCapable"] = v.swCapable
            video.add(map)
          }
          C.TRACK_TYPE_AUDIO -> {
            sawAudio = true
            // support >= FORMAT_EXCEEDS_CAPABILITIES covers handled and exceeds-capabilities
            // tracks. These flags are set before the cap, so dropped tracks still count.
            if (selected && support >= C.FORMAT_EXCEEDS_CAPABILITIES) selAudio = true
            if (selected && support == C.FORMAT_HANDLED) {
              selAudioSupported = true
            }
            if (audio.size >= TRACKS_PER_TYPE_MAX) continue
            map["language"] = f.language
            map["label"] = sanitizeDisplay(f.label, LABEL_MAX)
            map["channels"] = f.channelCount
            map["sampleRate"] = f.sampleRate
            map["default"] =
              (f.selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0
            audio.add(map)
          }
          else -> {
            // Only text groups reach this branch.
            if (text.size >= TRACKS_PER_TYPE_MAX) continue
            map["language"] = f.language
            map["label"] = sanitizeDisplay(f.label, LABEL_MAX)
            map["forced"] =
              (f.selectionFlags and C.SELECTION_FLAG_FORCED) != 0
            map["default"] =
              (f.selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0
            map["bitmap"] = isBitmapSubtitle(f.sampleMimeType)
            text.add(map)
          }
        }
      }
    }
    val root = HashMap<String, Any?>(8)
    root["rev"] = rev
    root["video"] = video
    root["audio"] = audio
    root["text"] = text
    // True when audio exists but no handled or exceeds-capabilities audio track is selected.
    // Without any audio track it is false.
    root["audioMissing"] = sawAudio && !selAudio
    // A selected audio track that exceeds capabilities but is not fully handled.
    root["audioExceeds"] = selAudio && !selAudioSupported
    return root
  }
}
