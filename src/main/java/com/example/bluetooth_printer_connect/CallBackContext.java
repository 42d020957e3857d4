package com.example.bluetooth_printer_connect;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * Delivers the results of one callback to the Dart side, invoking the plugin's channel under the
 * callback's name with a map of "status" (OK or ERROR) and "message". NO_RESULT delivers nothing;
 * a result without keepCallback, or an error, ends the callback.
 */
public class CallBackContext {

    /** The plugin's channel, set when the plugin attaches to an engine. */
    static MethodChannel channel;

    private final String name;
    private boolean finished = false;

    public CallBackContext(String name) {
        this.name = name;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        if (pluginResult.getStatus() == PluginResult.Status.NO_RESULT) {
            return;
        }
        deliver(pluginResult.getStatus().name(), pluginResult.getMessage());
        finished = finished || !pluginResult.getKeepCallback();
    }

    public void error(String message) {
        deliver("ERROR", message);
        finished = true;
    }

    private void deliver(String status, Object message) {
        if (finished || channel == null) {
            return;
        }
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("status", status);
        arguments.put("message", message);
        channel.invokeMethod(name, arguments);
    }
}
