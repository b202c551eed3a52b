// Stand-in for Media3's extractor factories: they are asked for extractors, which the stand-in
// player keeps without extracting anything.
package androidx.media3.extractor

import android.net.Uri
import androidx.media3.extractor.mkv.MatroskaExtractor

interface Extractor

interface ExtractorsFactory {
    fun createExtractors(): Array<Extractor>
    fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> = createExtractors()
}

class DefaultExtractorsFactory : ExtractorsFactory {
    private var matroskaFlags = 0

    fun setMatroskaExtractorFlags(flags: Int): DefaultExtractorsFactory = apply { matroskaFlags = flags }

    override fun createExtractors(): Array<Extractor> = arrayOf(MatroskaExtractor(matroskaFlags))
}
