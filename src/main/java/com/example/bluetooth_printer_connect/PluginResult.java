package com.example.bluetooth_printer_connect;

/**
 * A result for a CallBackContext: a status with an optional text or byte message. With
 * keepCallback the callback stays open for later results.
 */
public class PluginResult {

    public enum Status {
        NO_RESULT,
        OK
    }

    private final Status status;
    private final Object message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (Object) null);
    }

    public PluginResult(Status status, String message) {
        this(status, (Object) message);
    }

    public PluginResult(Status status, byte[] message) {
        this(status, (Object) message);
    }

    private PluginResult(Status status, Object message) {
        this.status = status;
        this.message = message;
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    public Object getMessage() {
        return message;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }
}
