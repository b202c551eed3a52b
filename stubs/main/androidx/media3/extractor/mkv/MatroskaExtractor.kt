// Stand-in for Media3's Matroska extractor: holds its flags.
package androidx.media3.extractor.mkv

import androidx.media3.extractor.Extractor

class MatroskaExtractor(val flags: Int) : Extractor {
    companion object {
        const val FLAG_DISABLE_SEEK_FOR_CUES = 1
    }
}
