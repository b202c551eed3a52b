// Stand-in for Flutter's embedding (the host), written for this project's callers.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.DartMessenger
import io.flutter.plugin.platform.PlatformViewsController

/** No Dart VM: the messenger routes calls in process, and the runner or a test plays the Dart side. */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor(DartMessenger())
    val platformViewsController = PlatformViewsController(context)
    val renderer = FlutterRenderer()
}

class DartExecutor(val binaryMessenger: DartMessenger)
