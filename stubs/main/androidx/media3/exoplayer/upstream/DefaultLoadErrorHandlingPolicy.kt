// Stand-in for Media3's DefaultLoadErrorHandlingPolicy: how many times a failed load is retried.
package androidx.media3.exoplayer.upstream

class DefaultLoadErrorHandlingPolicy(val minimumLoadableRetryCount: Int = 3) {
    /** 1 s longer for each retry, at most 5 s. */
    internal fun retryDelayMs(errorCount: Int): Long = minOf(errorCount * 1000L, 5000L)
}
