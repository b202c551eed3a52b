// Stand-in for Media3's common utilities (Log, UnstableApi), written for this project's callers.
package androidx.media3.common.util

/** Marks API that the library may change; carries no behaviour. */
@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi

/** Media3's logger: hands on to android.util.Log. */
object Log {
    @JvmStatic fun i(tag: String, message: String) { android.util.Log.i(tag, message) }
    @JvmStatic fun w(tag: String, message: String) { android.util.Log.w(tag, message) }
}
