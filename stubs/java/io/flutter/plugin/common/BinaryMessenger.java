// Stand-in for Flutter's BinaryMessenger: it keeps what the channels register, for the Dart side (the example and the
// tests) to call methods, listen on event channels and take the app's invokeMethod calls. Values pass with no codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public BiConsumer<String, Object> dartSide = (method, arguments) -> { };

    public void callMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }

    public void listen(String channel, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(null, events);
    }
}
