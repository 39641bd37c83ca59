/*
 * Stand-in for Flutter's method channels. The messenger is in-process: a channel registers its
 * handler under its name, the Dart side is played by send, and what Android invokes is recorded.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Calls that the Android side invoked on the Dart side, with their channel names, in order. */
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    /** Plays Dart: delivers the call to the channel's handler and returns what it answered. */
    fun send(channel: String, call: MethodCall): Any? {
        var answer: Any? = NOT_IMPLEMENTED
        handlers[channel]?.onMethodCall(call, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        return answer
    }

    companion object {
        /** The answer to a call that the handler did not implement, or that no handler took. */
        val NOT_IMPLEMENTED = object : Any() { override fun toString() = "not implemented" }
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToDart += name to MethodCall(method, arguments)
    }
}
