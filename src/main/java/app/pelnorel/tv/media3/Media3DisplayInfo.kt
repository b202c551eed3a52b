/*
 * Collects display facts into a string-keyed map: density, window size, the current mode's size
 * and refresh rate, and the largest supported mode. Each group is read in its own try block, so a
 * failure leaves that group's keys absent while the rest are still returned.
 */
package app.pelnorel.tv.media3

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display

/** Window size, density and display mode hints for video layout. */
object Media3DisplayInfo {
    fun read(activity: Activity): HashMap<String, Any> {
        val out = HashMap<String, Any>()
        try {
            @Suppress("DEPRECATION")
            val dm = activity.resources.displayMetrics
            out["density"] = dm.density.toDouble()
            out["densityDpi"] = dm.densityDpi
            out["winW"] = dm.widthPixels
            out["winH"] = dm.heightPixels
        } catch (_: Throwable) {}
        try {
            // On API 30 and later, the window metrics bounds overwrite the winW and winH values
            // taken from displayMetrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds = activity.windowManager.currentWindowMetrics.bounds
                out["winW"] = bounds.width()
                out["winH"] = bounds.height()
            }
        } catch (_: Throwable) {}
        try {
            // Prefers activity.display on API 30 and later, and falls back to the deprecated
            // default display when it is unavailable or throws.
            val d = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                runCatching { activity.display }.getOrNull()
            } else {
                null
            } ?: @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
            if (d != null) {
                val mode = d.mode
                out["modeW"] = mode.physicalWidth
                out["modeH"] = mode.physicalHeight
                out["hz"] = mode.refreshRate.toDouble()
                var maxW = 0
                var maxH = 0
                // Keeps the mode with the largest pixel area, so 3840x2160 beats 1920x1080. On a
                // tie the first mode seen is kept, and an empty list leaves both values at 0.
                for (m in d.supportedModes) {
                    if (m.physicalWidth * m.physicalHeight > maxW * maxH) {
                        maxW = m.physicalWidth
                        maxH = m.physicalHeight
                    }
                }
                out["maxModeW"] = maxW
                out["maxModeH"] = maxH
            }
        } catch (_: Throwable) {}
        return out
    }
}
