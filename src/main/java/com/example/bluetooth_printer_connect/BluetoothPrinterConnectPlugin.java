/*
 * Bridges a Flutter method channel named "bluetooth_printer_connect" to a Bluetooth serial printer
 * connection. onAttachedToEngine has to run first: it creates the channel, hands it to
 * CallBackContext through a static field, and builds one BluetoothSerialService wired to the
 * main-looper handler. onMethodCall dispatches channel methods to that service. The handler
 * receives the service's messages and forwards connection outcomes and incoming data to
 * CallBackContext subscribers. The device field is shared between connect and write, so writes go
 * to the device of the latest connect.
 */
package com.example.bluetooth_printer_connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calmefen.androidqapi.api.CalmefenAPI;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Objects;
import java.util.Set;

public class BluetoothPrinterConnectPlugin implements FlutterPlugin, MethodCallHandler {

    private MethodChannel channel;
    /**
     * Null until the first connect; write sends to whatever device this holds.
     */
    BluetoothDevice device;
    private Context context;
    // Message types sent from the BluetoothSerialService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_READ_RAW = 6;

    // Key names received from the BluetoothSerialService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final boolean D = true;
    private static final String TAG = "BluetoothSerial";

    // Member object for the serial service
    private BluetoothSerialService mBluetoothSerialService = null;
    // Buffer for incoming data
    private String delimiter;
    /**
     * Holds incoming text only while a data subscriber exists; readUntil removes complete chunks
     * from the front.
     */
    StringBuffer buffer = new StringBuffer();

    private CallBackContext enableBluetoothCallback;
    private CallBackContext deviceDiscoveredCallback;
    private CallBackContext dataAvailableCallback;
    private CallBackContext rawDataAvailableCallback;
    /**
     * Callback of the most recent connect; cleared once a connection-lost message has been
     * reported to it.
     */
    private CallBackContext connectCallback;

    /**
     * Service messages are handled on the main thread, which is where these callbacks reach the
     * Flutter side.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i("PRINT",String.valueOf(msg.what));
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:

                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // Only STATE_CONNECTED triggers a notification; the other states are just
                    // logged.
                    switch (msg.arg1) {
                        case BluetoothSerialService.STATE_CONNECTED:
                            Log.i(TAG, "BluetoothSerialService.STATE_CONNECTED");
                            notifyConnectionSuccess();
                            break;
                        case BluetoothSerialService.STATE_CONNECTING:
                            Log.i(TAG, "BluetoothSerialService.STATE_CONNECTING");
                            break;
                        case BluetoothSerialService.STATE_LISTEN:
                            Log.i(TAG, "BluetoothSerialService.STATE_LISTEN");
                            break;
                        case BluetoothSerialService.STATE_NONE:
                            Log.i(TAG, "BluetoothSerialService.STATE_NONE");
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    break;
                // Read text is dropped when nobody subscribes, so the buffer does not grow without
                // a reader.
                case MESSAGE_READ:

                    // Text is buffered only for a subscriber, until readUntil drains it.
                    String read = (String) msg.obj;

                    if (dataAvailableCallback != null) {
                        buffer.append(read);
                        sendDataToSubscriber();
                    }

                    break;
                case MESSAGE_DEVICE_NAME:
                    Log.i(TAG, msg.getData().getString(DEVICE_NAME));
                    break;
                case MESSAGE_READ_RAW:

                    if (rawDataAvailableCallback != null) {
                        byte[] bytes = (byte[]) msg.obj;
                        sendRawDataToSubscriber(bytes);
                    }
                    break;
                case MESSAGE_TOAST:

                    // A toast message is treated as a lost connection, and its text becomes the
                    // error sent to the connect callback.
                    String message = msg.getData().getString(TOAST);
                    notifyConnectionLost(message);
                    break;
            }
        }
    };

    private void startScan(MethodCall call, Result result) {

        Log.d("BTLOS", "start scan ");

        try {
            mBluetoothSerialService.start();
            result.success(null);
        } catch (Exception ex) {
            // Any failure from starting the service is returned to Flutter as an error with code
            // "startScan".
            result.error("startScan", ex.getMessage(), null);
        }

    }

    /**
     * Stopping the scan and disconnecting both call the service's stop.
     */
    private void stopScan() {
        mBluetoothSerialService.stop();
    }

    private void disconnect() {

        mBluetoothSerialService.stop();
    }

    /**
     * The device is looked up while unset or when the address differs, so each connect goes to the
     * address it is given.
     */
    private void connect(Result result, String macAddress, final CallBackContext callbackContext) {
        if (device == null || !device.getAddress().equals(macAddress)) {
            device = mBluetoothSerialService.getAdapter().getRemoteDevice(macAddress);
        }

        if (device != null) {
            connectCallback = callbackContext;
            mBluetoothSerialService.connect(device, true);
            // Text left from an earlier connection is discarded so it cannot be mixed into the new
            // stream.
            buffer.setLength(0);
            // NO_RESULT with keepCallback leaves the callback open, so the later success or
            // lost-connection error can still be delivered.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            // True means only that connecting has started; the actual outcome arrives through
            // connectCallback.
            result.success(true);
        } else {
            callbackContext.error("Could not connect to " + macAddress);
        }
    }

    /**
     * Replies with bonded devices as "name;address," entries, e.g.
     * "P1;00:11:22:33:44:55,P2;66:77:88:99:AA:BB," with a trailing comma, or "" when none are
     * bonded.
     */
    private void getDevices(Result result) {
        // Ici, getAdapter() ne devrait pas être nul.
        // L'application crashera au premier appel à getAdapter() si elle est nulle.
        Set<BluetoothDevice> bondedDevices = mBluetoothSerialService.getAdapter().getBondedDevices();
        StringBuilder devices = new StringBuilder();
        for (BluetoothDevice bonded : bondedDevices) {
            devices.append(bonded.getName() + ";" + bonded.getAddress() + ",");
        }

        result.success(devices.toString());
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "bluetooth_printer_connect");
        channel.setMethodCallHandler(this);
        // Every CallBackContext sends through this one static channel.
        CallBackContext.channel = channel;
        // The instance is not kept; only its constructor runs.
        new CalmefenAPI(flutterPluginBinding.getApplicationContext());
        // The service is created once per plugin instance and reused if the engine attaches again.
        if (mBluetoothSerialService == null) {
            Log.i("BTLOS", "INSTANCIER BT SERVICE");
            mBluetoothSerialService = new BluetoothSerialService(handler);
        }
    }

    /**
     * Forwards the "type" and "text" arguments to PrintMobilot; the caller's reply does not depend
     * on the print outcome.
     */
    private void mobilotPrint(MethodCall call) {
        Log.i("BTLOS", "mobilotPrint");
        String type = call.argument("type");
        String base64data = call.argument("text");
        new PrintMobilot().printText(type, base64data);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // With no adapter, every method except isAvailable fails with "bluetooth_unavailable", so
        // isAvailable is the only probe that still answers.
        if (mBluetoothSerialService.getAdapter() == null && !"isAvailable".equals(call.method)) {
            result.error("bluetooth_unavailable", "Bluetooth is unavailable", null);
            return;
        }

        switch (call.method) {
            case "destroy":
                // Replies true without stopping the service or clearing state.
                result.success(true);
                break;
            case "isAvailable":

                result.success(mBluetoothSerialService.getAdapter() != null);
                break;
            case "isOn":
                result.success(mBluetoothSerialService.getAdapter().isEnabled());
                break;
            case "state":
                state(result);
                break;
            case "start":
                Log.e("Main", "debut");
                startScan(call, result);
                break;
            case "stop":
                stopScan();
                result.success(null);
                break;
            case "connect":
                // requireNonNull throws before any reply when "macAddress" is missing.
                Log.i("BTLOS", Objects.requireNonNull(call.argument("macAddress")));
                connect(result, Objects.requireNonNull(call.argument("macAddress")), new CallBackContext("connect"));
                break;
            case "disconnect":
                disconnect();
                result.success(true);
                break;
            case "isConnected":
                result.success(mBluetoothSerialService.getState() == BluetoothSerialService.STATE_CONNECTED);
                break;

            case "write":
                Log.i("BTLOS", "write ici now");
                // The "text" argument is expected as a byte array here, unlike in mobilotWrite.
                byte[] value = call.argument("text");
                Log.i("BTLOS", value.toString());
                mBluetoothSerialService.write(value, device);

                // Replies with the string "true", not a boolean, whatever the write did.
                result.success("true");
                break;

            case "list":
                getDevices(result);
                break;

            case "mobilotWrite":
                mobilotPrint(call);
                result.success(null);
                break;

            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handler is detached; the service and any open connection are left as they are.
        channel.setMethodCallHandler(null);

    }

    /**
     * Adapter states are passed through unchanged, and any other value maps to 0. A
     * SecurityException is reported as "invalid_argument".
     */
    private void state(Result result) {
        try {
            switch (mBluetoothSerialService.getAdapter().getState()) {
                case BluetoothAdapter.STATE_OFF:
                    result.success(BluetoothAdapter.STATE_OFF);
                    break;
                case BluetoothAdapter.STATE_ON:
                    result.success(BluetoothAdapter.STATE_ON);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    result.success(BluetoothAdapter.STATE_TURNING_OFF);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    result.success(BluetoothAdapter.STATE_TURNING_ON);
                    break;
                default:
                    result.success(0);
                    break;

            }
        } catch (SecurityException ex) {
            result.error("invalid_argument", "Argument 'address' not found", null);
        }
    }

    private void sendRawDataToSubscriber(byte[] data) {
        // Null or empty chunks are not forwarded.
        if (data != null && data.length > 0) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
            pluginResult.setKeepCallback(true);
            rawDataAvailableCallback.sendPluginResult(pluginResult);
        }
    }

    /**
     * Each call sends one delimiter-terminated chunk and then recurses until none is left. With
     * "\n" and buffer "a\nb\nc", it sends "a\n" and "b\n" and keeps "c" for later reads.
     */
    private void sendDataToSubscriber() {
        String data = readUntil(this.delimiter);
        if (data != null && data.length() > 0) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
            pluginResult.setKeepCallback(true);
            dataAvailableCallback.sendPluginResult(pluginResult);
            sendDataToSubscriber();
        }
    }

    /**
     * Returns the buffer prefix through the end of the first delimiter and deletes it from the
     * buffer; returns "" and leaves the buffer untouched when the delimiter is absent.
     */
    private String readUntil(String c) {
        String data = "";
        int index = buffer.indexOf(c, 0);
        if (index > -1) {
            data = buffer.substring(0, index + c.length());
            buffer.delete(0, index + c.length());
        }
        return data;
    }

    private void notifyConnectionSuccess() {
        if (connectCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            // The callback stays open so a later lost-connection error can still reach it.
            result.setKeepCallback(true);
            connectCallback.sendPluginResult(result);
        }
    }

    private void notifyConnectionLost(String error) {
        if (connectCallback != null) {
            connectCallback.error(error);
            // Clearing the callback stops further toasts from being reported until the next
            // connect.
            connectCallback = null;
        }
    }
}
