// Stand-in for Media3's DefaultLoadErrorHandlingPolicy: which failed loads are retried, how often and when.
package androidx.media3.exoplayer.upstream

import androidx.media3.common.C
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSourceException
import java.io.FileNotFoundException

class DefaultLoadErrorHandlingPolicy(val minimumLoadableRetryCount: Int = 3) {
    /** 1 s longer for each retry, at most 5 s; C.TIME_UNSET (fail at once) for an error a retry can't mend. */
    internal fun retryDelayMs(error: Throwable, errorCount: Int): Long = when {
        error is ParserException || error is FileNotFoundException -> C.TIME_UNSET
        error is DataSourceException && error.reason == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> C.TIME_UNSET
        else -> minOf(errorCount * 1000L, 5000L)
    }
}
