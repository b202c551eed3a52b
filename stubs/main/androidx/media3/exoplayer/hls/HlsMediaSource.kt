// Stand-in for Media3's HlsMediaSource: reads HLS playlists (text) through the data source; master
// playlists give track groups, media playlists a window. Segments are not fetched.
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.ParserException
import androidx.media3.common.TrackGroup
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.readText
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy

class HlsMediaSource internal constructor(
    internal val uri: Uri,
    private val dataSourceFactory: DataSource.Factory,
    internal val policy: DefaultLoadErrorHandlingPolicy,
) : MediaSource {

    class Factory(private val dataSourceFactory: DataSource.Factory) {
        private var policy = DefaultLoadErrorHandlingPolicy()
        private var allowChunklessPreparation = true

        /**
         * The flag is stored but nothing reads it; in Media3 it lets preparation finish from the
         * master playlist without loading any chunks.
         */
        fun setAllowChunklessPreparation(allow: Boolean): Factory = apply { allowChunklessPreparation = allow }
        fun setLoadErrorHandlingPolicy(policy: DefaultLoadErrorHandlingPolicy): Factory = apply { this.policy = policy }
        fun createMediaSource(mediaItem: MediaItem): HlsMediaSource = HlsMediaSource(mediaItem.uri, dataSourceFactory, policy)
    }

    internal class MediaPlaylist(
        val segmentsMs: List<Long>,
        val mediaSequence: Long,
        val targetDurationMs: Long,
        val endList: Boolean,
    ) {
        val lastSequence: Long get() = mediaSequence + segmentsMs.size - 1
    }

    internal class Info(
        val mediaUri: Uri,
        val media: MediaPlaylist,
        val groups: List<TrackGroup>,
        val subtitleUris: Map<Format, Uri>,
    )

    internal class VttCue(val startMs: Long, val endMs: Long, val text: String)

    internal fun createDataSource(): DataSource = dataSourceFactory.createDataSource()

    /** Loads the playlist at [uri]; for a master playlist, also its first variant's media playlist. */
    internal fun load(newDataSource: () -> DataSource): Info {
        val text = readPlaylist(newDataSource, uri)
        if (!text.contains("#EXT-X-STREAM-INF")) return Info(uri, parseMedia(text), emptyList(), emptyMap())
        val lines = text.lines().map { it.trim() }
        val variants = ArrayList<Pair<Map<String, String>, String>>()
        val renditions = ArrayList<Map<String, String>>()
        for ((i, line) in lines.withIndex()) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                val next = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: continue
                variants.add(attributes(line) to next)
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                renditions.add(attributes(line))
            }
        }
        if (variants.isEmpty()) throw ParserException("master playlist without variants")
        val video = variants.mapIndexed { i, (a, _) ->
            val codecs = a["CODECS"]?.split(',')?.map { it.trim() } ?: emptyList()
            val videoCodec = codecs.firstOrNull { MimeTypes.isVideo(mimeOf(it)) }
            val size = a["RESOLUTION"]?.split('x')
            Format(
                id = i.toString(),
                sampleMimeType = videoCodec?.let(::mimeOf) ?: MimeTypes.VIDEO_H264,
                codecs = videoCodec,
                bitrate = a["BANDWIDTH"]?.toIntOrNull() ?: -1,
                width = size?.getOrNull(0)?.toIntOrNull() ?: -1,
                height = size?.getOrNull(1)?.toIntOrNull() ?: -1,
                frameRate = a["FRAME-RATE"]?.toFloatOrNull() ?: -1f,
            )
        }
        val groups = arrayListOf(TrackGroup(*video.toTypedArray()))
        val subtitleUris = HashMap<Format, Uri>()
        for (r in renditions) {
            val type = r["TYPE"]
            // Video and closed-caption renditions are skipped here, while Media3's playlist parser
            // keeps both.
            if (type != "AUDIO" && type != "SUBTITLES") continue
            val flags = (if (r["DEFAULT"] == "YES") C.SELECTION_FLAG_DEFAULT else 0) or
                (if (r["FORCED"] == "YES") C.SELECTION_FLAG_FORCED else 0)
            val id = "${r["GROUP-ID"]}:${r["NAME"]}"
            val format = if (type == "AUDIO") {
                val audioCodec = variants.filter { it.first["AUDIO"] == r["GROUP-ID"] }.ifEmpty { variants }
                    .flatMap { it.first["CODECS"]?.split(',') ?: emptyList() }.map { it.trim() }
                    .firstOrNull { mimeOf(it)?.startsWith("audio/") == true }
                Format(id = id, label = r["NAME"], language = r["LANGUAGE"], selectionFlags = flags,
                    sampleMimeType = audioCodec?.let(::mimeOf) ?: MimeTypes.AUDIO_AAC, codecs = audioCodec,
                    channelCount = r["CHANNELS"]?.substringBefore('/')?.toIntOrNull() ?: -1)
            } else {
                Format(id = id, label = r["NAME"], language = r["LANGUAGE"], selectionFlags = flags,
                    sampleMimeType = MimeTypes.TEXT_VTT)
            }
            // Only subtitle rendition URIs are kept; an audio rendition's URI is dropped, unlike
            // Media3, which loads that rendition's own playlist.
            r["URI"]?.let { if (type == "SUBTITLES") subtitleUris[format] = resolve(uri, it) }
            groups.add(TrackGroup(format))
        }
        /**
         * Only the first variant's media playlist is loaded, while Media3 loads variants and can
         * switch between them by bandwidth.
         */
        val mediaUri = resolve(uri, variants[0].second)
        return Info(mediaUri, parseMedia(readPlaylist(newDataSource, mediaUri)), groups, subtitleUris)
    }

    /** Reads the media playlist again. */
    internal fun reload(info: Info, newDataSource: () -> DataSource): MediaPlaylist =
        parseMedia(readPlaylist(newDataSource, info.mediaUri))

    /** The cues of a WebVTT file (styling tags dropped), or of every segment of a media playlist of WebVTT segments. */
    internal fun loadCues(subtitleUri: Uri, newDataSource: () -> DataSource): List<VttCue> {
        val text = readText(newDataSource, subtitleUri)
        if (!text.trimStart().startsWith("#EXTM3U")) return parseVtt(text)
        return text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .flatMap { parseVtt(readText(newDataSource, resolve(subtitleUri, it))) }
    }

    private fun readPlaylist(newDataSource: () -> DataSource, at: Uri): String {
        val text = readText(newDataSource, at)
        if (!text.trimStart().startsWith("#EXTM3U")) throw ParserException("not an HLS playlist")
        return text
    }

    private fun parseMedia(text: String): MediaPlaylist {
        val segments = ArrayList<Long>()
        var sequence = 0L
        var target = 0L
        for (line in text.lines().map { it.trim() }) {
            when {
                line.startsWith("#EXTINF:") ->
                    segments.add(((line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0) * 1000).toLong())
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> sequence = line.substringAfter(':').toLongOrNull() ?: 0L
                line.startsWith("#EXT-X-TARGETDURATION:") -> target = (line.substringAfter(':').toLongOrNull() ?: 0L) * 1000
            }
        }
        return MediaPlaylist(segments, sequence, target, text.contains("#EXT-X-ENDLIST"))
    }

    private fun parseVtt(text: String): List<VttCue> {
        val lines = text.lines()
        val out = ArrayList<VttCue>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i++]
            if (!line.contains("-->")) continue
            val start = vttTime(line.substringBefore("-->").trim())
            // Cue settings after the end time are dropped, while Media3's WebVTT parser uses them
            // to position and align the cue.
            val end = vttTime(line.substringAfter("-->").trim().substringBefore(' '))
            val body = StringBuilder()
            while (i < lines.size && lines[i].isNotBlank()) {
                if (body.isNotEmpty()) body.append('\n')
                body.append(lines[i++])
            }
            // Markup tags are stripped, while Media3 keeps tags such as bold and italic as styling
            // spans on the cue text.
            val text = body.replace(TAG, "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
            if (start != null && end != null) out.add(VttCue(start, end, text))
        }
        return out
    }

    /** hh:mm:ss.ttt or mm:ss.ttt in milliseconds. */
    private fun vttTime(s: String): Long? {
        val parts = s.split(':')
        var ms = 0.0
        for (p in parts) ms = ms * 60 + (p.toDoubleOrNull() ?: return null)
        return (ms * 1000).toLong()
    }

    private fun attributes(line: String): Map<String, String> =
        ATTR.findAll(line.substringAfter(':')).associate { it.groupValues[1] to it.groupValues[2].removeSurrounding("\"") }

    private fun resolve(base: Uri, ref: String): Uri = Uri.parse(java.net.URI(base.toString()).resolve(ref).toString())

    private fun mimeOf(codec: String): String? = when (codec.substringBefore('.').lowercase()) {
        "avc1" -> MimeTypes.VIDEO_H264
        "hvc1", "hev1" -> MimeTypes.VIDEO_H265
        "mp4a" -> MimeTypes.AUDIO_AAC
        "ac-3" -> "audio/ac3"
        "ec-3" -> "audio/eac3"
        else -> null
    }

    private companion object {
        val ATTR = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)")
        val TAG = Regex("<[^>]*>")
    }
}
