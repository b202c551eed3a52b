// Stand-in for Media3's UI views: a FrameLayout that holds the resize mode, the controller flag and
// its player, and hands the player its SurfaceView as video output.
package androidx.media3.ui

import android.content.Context
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.media3.common.Player

open class AspectRatioFrameLayout(context: Context) : FrameLayout(context) {
    var resizeMode: Int = RESIZE_MODE_FIT

    companion object {
        const val RESIZE_MODE_FIT = 0
        const val RESIZE_MODE_FIXED_WIDTH = 1
        const val RESIZE_MODE_FIXED_HEIGHT = 2
        const val RESIZE_MODE_FILL = 3
        const val RESIZE_MODE_ZOOM = 4
    }
}

class PlayerView(context: Context) : FrameLayout(context) {
    private val contentFrame = AspectRatioFrameLayout(context)
    private val surfaceView = SurfaceView(context)
    /**
     * Only a flag in this stub; Media3's PlayerView shows or hides its playback controls by it.
     */
    var useController = true
    private var shutterBackgroundColor = 0
    private var keepContentOnPlayerReset = false

    init {
        contentFrame.addView(surfaceView)
        addView(contentFrame)
    }

    var resizeMode: Int
        get() = contentFrame.resizeMode
        set(value) { contentFrame.resizeMode = value }

    var player: Player? = null
        set(value) {
            if (field === value) return
            field?.clearVideoSurfaceView(surfaceView)
            field = value
            value?.setVideoSurfaceView(surfaceView)
        }

    fun setShutterBackgroundColor(color: Int) { shutterBackgroundColor = color }

    fun setKeepContentOnPlayerReset(keep: Boolean) { keepContentOnPlayerReset = keep }
}
