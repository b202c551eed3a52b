// Stand-in for Media3's MediaSource and ProgressiveMediaSource: the source keeps what it is given and
// reads the stream through its data source; nothing is extracted.
package androidx.media3.exoplayer.source

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory

interface MediaSource

/** Reads the whole resource at [uri] as text through a new data source. */
internal fun readText(newDataSource: () -> DataSource, uri: Uri): String {
    val ds = newDataSource()
    try {
        ds.open(DataSpec(uri))
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = ds.read(buf, 0, buf.size)
            if (n == C.RESULT_END_OF_INPUT) break
            out.write(buf, 0, n)
        }
        return out.toString("UTF-8")
    } finally {
        ds.close()
    }
}

class ProgressiveMediaSource internal constructor(
    internal val uri: Uri,
    private val dataSourceFactory: DataSource.Factory,
    private val extractorsFactory: ExtractorsFactory,
    internal val policy: DefaultLoadErrorHandlingPolicy,
) : MediaSource {

    class Factory @JvmOverloads constructor(
        private val dataSourceFactory: DataSource.Factory,
        private val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory(),
    ) {
        private var policy = DefaultLoadErrorHandlingPolicy()

        fun setLoadErrorHandlingPolicy(policy: DefaultLoadErrorHandlingPolicy): Factory = apply { this.policy = policy }

        fun createMediaSource(mediaItem: MediaItem): ProgressiveMediaSource =
            ProgressiveMediaSource(mediaItem.uri, dataSourceFactory, extractorsFactory, policy)
    }

    internal fun createDataSource(): DataSource = dataSourceFactory.createDataSource()

    /**
     * Opens at [startByte] and reads to the end. An open at byte 0 asks the extractors factory for
     * extractors with the response headers. [firstBytes] runs once bytes arrived; [reached] gets the
     * byte position after each read.
     */
    internal fun load(
        startByte: Long,
        newDataSource: () -> DataSource,
        cancelled: () -> Boolean,
        firstBytes: () -> Unit,
        reached: (Long) -> Unit,
    ) {
        val ds = newDataSource()
        try {
            ds.open(DataSpec(uri, startByte))
            if (startByte == 0L) extractorsFactory.createExtractors(uri, ds.responseHeaders)
            val buf = ByteArray(32 * 1024)
            var position = startByte
            var first = true
            while (!cancelled()) {
                val n = ds.read(buf, 0, buf.size)
                if (n == C.RESULT_END_OF_INPUT) break
                position += n
                reached(position)
                if (first) {
                    first = false
                    firstBytes()
                }
            }
        } finally {
            ds.close()
        }
    }
}
