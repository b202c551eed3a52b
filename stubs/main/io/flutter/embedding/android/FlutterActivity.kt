// Stand-in for Flutter's embedding (the host), written for this project's callers.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

enum class RenderMode { surface, texture, image }

enum class TransparencyMode { opaque, transparent }

/** Makes one engine in onCreate and hands it to configureFlutterEngine; cleans it up in onDestroy. */
open class FlutterActivity : Activity() {
    private var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it) }
        super.onDestroy()
    }

    /** The engine made in onCreate (null before it); the runner and tests reach the Dart side through it. */
    open fun getFlutterEngine(): FlutterEngine? = flutterEngine

    open fun getRenderMode(): RenderMode = RenderMode.surface

    open fun getTransparencyMode(): TransparencyMode = TransparencyMode.opaque

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}
