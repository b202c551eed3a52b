/*
 * Supplies the Flutter platform view that shows live video. Each view wraps a SurfaceView in a
 * non-focusable FrameLayout and registers that surface with the shared Media3LiveBridge under the
 * textureId from the creation args. Registration happens in the view's constructor and is undone
 * in dispose, so the bridge sees one attach and at most one detach per view.
 */
package app.pelnorel.tv.media3

import android.util.Log
import android.view.SurfaceView
import android.view.View

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Native video layer: hosts a SurfaceView that Media3LiveBridge attaches by textureId.
 */
class Media3SurfaceViewFactory(
    private val bridge: Media3LiveBridge,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: android.content.Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *>
        // A missing, non-map or non-numeric textureId becomes -1, yet the view is still created
        // and -1 is passed to the bridge.
        val textureId = (params?.get("textureId") as? Number)?.toLong() ?: -1L
        return Media3SurfacePlatformView(context, bridge, textureId)
    }

    companion object {
        const val VIEW_TYPE = "app.pelnorel.tv/media3_surface"
        private const val TAG = "ApexMedia3"
    }

    private class Media3SurfacePlatformView(
        context: android.content.Context,
        private val bridge: Media3LiveBridge,
        private val textureId: Long,
    ) : PlatformView {
        private val surfaceView = SurfaceView(context).apply {
            // Keep Android from assigning focus to the live video surface.
            isFocusable = false
            isFocusableInTouchMode = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        private val root = android.widget.FrameLayout(context).apply {
            isFocusable = false
            isFocusableInTouchMode = false
            // Blocking descendant focus keeps D-pad focus from landing on the surface inside the
            // frame.
            descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            importantForAccessibility =
                android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            addView(surfaceView, android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            ))
        }
        private var disposed = false

        init {
            // Attach this view's surface to the bridge for its texture id.
            val ok = bridge.attachSurfaceView(textureId, surfaceView)
            Log.i(TAG, "surfaceview created attached=$ok")
        }

        override fun getView(): View = root

        override fun dispose() {
            // The disposed flag makes repeated dispose calls detach only once.
            if (disposed) return
            disposed = true
            bridge.detachSurfaceView(textureId, surfaceView)
            Log.i(TAG, "surfaceview disposed")
        }
    }
}
