/*
 * Stand-in for Flutter's embedding (no registry serves it): the messenger between the Dart side
 * and native code, in one process. A call from the Dart side goes to the handler that its
 * channel registered; what native code invokes goes to the Dart side that the host set.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** The Dart side, as native code reaches it. */
    public interface DartSide {
        void invoke(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide = (channel, method, arguments) -> { };

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void invokeDart(String channel, String method, Object arguments) {
        dartSide.invoke(channel, method, arguments);
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** A call from the Dart side; like Flutter, a handler's exception answers error "error". */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
    }
}
