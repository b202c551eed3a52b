// Stand-in for Flutter's embedding (the host), written for this project's callers.
package io.flutter.plugin.platform

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.MessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any>) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    /** False when [viewType] already has a factory. */
    fun registerViewFactory(viewType: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewType)) return false
        factories[viewType] = factory
        return true
    }

    fun factory(viewType: String): PlatformViewFactory? = factories[viewType]
}

/**
 * Makes and disposes platform views for the Dart side ([createView], [disposeView]). A view made
 * with an activity as context is added to the activity's content, as a host shows it on screen.
 */
class PlatformViewsController(private val context: Context) {
    val registry = PlatformViewRegistry()
    private val views = HashMap<Int, PlatformView>()

    fun createView(viewType: String, viewId: Int, args: Any?): PlatformView {
        check(viewId !in views) { "platform view $viewId already exists" }
        val factory = checkNotNull(registry.factory(viewType)) { "no factory for view type $viewType" }
        val view = factory.create(context, viewId, args)
        views[viewId] = view
        (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content)?.addView(view.getView())
        return view
    }

    /** False when there is no view [viewId]. */
    fun disposeView(viewId: Int): Boolean {
        val view = views.remove(viewId) ?: return false
        val v = view.getView()
        view.dispose()
        (v.parent as? ViewGroup)?.removeView(v)
        return true
    }
}
