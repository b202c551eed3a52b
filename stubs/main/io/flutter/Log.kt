// Stand-in for Flutter's embedding (the host), written for this project's callers.
package io.flutter

/** The embedding's log level switch; only the level is kept. */
object Log {
    const val VERBOSE = 2

    private var level = 4

    @JvmStatic
    fun setLogLevel(logLevel: Int) {
        level = logLevel
    }

    @JvmStatic
    fun getLogLevel(): Int = level
}
