// Stand-in for Flutter's embedding (the host), written for this project's callers.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * No bytes: values pass between the host and the Dart side as plain objects (null, Boolean,
 * Int, Long, Double, String, primitive arrays, List, Map), as the standard codec would hand them.
 */
interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}

/** The platform side of the in-process messenger, as the channels use it. */
interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?)
    fun invokeMethod(channel: String, method: String, arguments: Any?)
}

/** What the Dart side receives. Set on [DartMessenger.dartSide] by the runner or a test. */
interface DartSide {
    fun reply(channel: String, method: String, result: Any?)
    fun error(channel: String, method: String, code: String, message: String?, details: Any?)
    fun notImplemented(channel: String, method: String)
    fun invoke(channel: String, method: String, arguments: Any?)
    fun event(channel: String, event: Any?)
    fun eventError(channel: String, code: String, message: String?, details: Any?) {}
    fun endOfStream(channel: String) {}
}

/**
 * The engine's messenger. [call], [listen] and [cancel] are what the Dart side does; what comes
 * back (replies, platform-to-Dart calls, events) goes to [dartSide], on whatever thread sends it.
 */
class DartMessenger : BinaryMessenger {
    @Volatile
    var dartSide: DartSide? = null

    private val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()
    private val activeSinks = ConcurrentHashMap<String, EventChannel.EventSink>()

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    override fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    override fun invokeMethod(channel: String, method: String, arguments: Any?) {
        dartSide?.invoke(channel, method, arguments)
    }

    /** Dart calls [method] on [channel]; no handler means notImplemented, a throwing handler an "error" reply. */
    fun call(channel: String, method: String, arguments: Any? = null) {
        val reply = Reply(channel, method)
        val handler = methodHandlers[channel] ?: return reply.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            if (reply.submitted.get()) throw e
            reply.error("error", e.message, e.stackTraceToString())
        }
    }

    /** Dart subscribes to the event channel; a second listen cancels the first stream. */
    fun listen(channel: String, arguments: Any? = null) {
        val handler = streamHandlers[channel]
        if (handler == null) {
            dartSide?.notImplemented(channel, "listen"); return
        }
        if (activeSinks.remove(channel) != null) runCatching { handler.onCancel(null) }
        val sink = Sink(channel)
        activeSinks[channel] = sink
        try {
            handler.onListen(arguments, sink)
        } catch (e: RuntimeException) {
            activeSinks.remove(channel, sink)
            dartSide?.error(channel, "listen", "error", e.message, e.stackTraceToString())
        }
    }

    fun cancel(channel: String, arguments: Any? = null) {
        val handler = streamHandlers[channel]
        if (handler == null) {
            dartSide?.notImplemented(channel, "cancel"); return
        }
        if (activeSinks.remove(channel) == null) {
            dartSide?.error(channel, "cancel", "error", "No active stream to cancel", null); return
        }
        try {
            handler.onCancel(arguments)
        } catch (e: RuntimeException) {
            dartSide?.error(channel, "cancel", "error", e.message, e.stackTraceToString())
        }
    }

    private inner class Reply(val channel: String, val method: String) : MethodChannel.Result {
        val submitted = AtomicBoolean(false)

        private fun once() = check(submitted.compareAndSet(false, true)) { "Reply already submitted" }

        override fun success(result: Any?) {
            once(); dartSide?.reply(channel, method, result)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            once(); dartSide?.error(channel, method, errorCode, errorMessage, errorDetails)
        }

        override fun notImplemented() {
            once(); dartSide?.notImplemented(channel, method)
        }
    }

    /** Delivers only while it is the channel's current stream; a cancelled or ended stream drops events. */
    private inner class Sink(val channel: String) : EventChannel.EventSink {
        private fun live() = activeSinks[channel] === this

        override fun success(event: Any?) {
            if (live()) dartSide?.event(channel, event)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            if (live()) dartSide?.eventError(channel, errorCode, errorMessage, errorDetails)
        }

        override fun endOfStream() {
            if (activeSinks.remove(channel, this)) dartSide?.endOfStream(channel)
        }
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under [key] of a Map argument; null when there are no arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (val a = arguments) {
        null -> null
        is Map<*, *> -> a[key] as T?
        else -> throw ClassCastException("arguments are not a Map: ${a.javaClass.name}")
    }
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.invokeMethod(name, method, arguments)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, val name: String) {
    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }
}
