/*
 * A Flutter platform view factory that ignores the creation args and builds an ExoPlayerView from
 * the context, the view id and the messenger given to the factory.
 */
package com.brivetor.android_tv_iptv

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Factory for creating ExoPlayerView platform views
 */
class ExoPlayerViewFactory(
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return ExoPlayerView(context, viewId, messenger)
    }
}
