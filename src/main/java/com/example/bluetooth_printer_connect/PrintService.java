/*
 * Lists the device's paired Bluetooth devices as plain maps, and creates a BluetoothSerialService
 * wired to a shared handler. The handler is static, so every PrintService passes the same one, and
 * its callbacks run on the main looper whatever thread posts to them.
 */
package com.example.bluetooth_printer_connect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrintService {
    // Get the default adapter
    private final BluetoothAdapter bluetoothAdapter;

    // Member object for the services
    private final BluetoothSerialService bluetoothSerialService;

    /**
     * Every message code is logged first; code 1 also prints a console line, and all other codes
     * go to the default Handler behaviour.
     */
    @SuppressLint("HandlerLeak")
    static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            Log.i("PRINT", String.valueOf(message.what));
            switch (message.what) {
                case 1:
                    System.out.println("Message received from background thread!");
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    };

    PrintService() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothSerialService = new BluetoothSerialService(handler);
    }

    /**
     * Builds a new map of three fixed entries on each call without reading any device state.
     */
    public static Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<>();
        data.put("name", "Alice");
        data.put("address", 25);
        data.put("id", true);

        return data;
    }

    /**
     * Each paired device becomes one map through Device.toMap, in the iteration order of the
     * adapter's set; with no paired devices the list is empty.
     */
    public List<Map<String, Object>> listBondedDevices() {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        List<Map<String, Object>> devices = new ArrayList<>();

        for (BluetoothDevice bluetoothDevice: bondedDevices) {
            Device device = new Device(bluetoothDevice.getName(), bluetoothDevice.getAddress(), bluetoothDevice.getAddress());
            devices.add(device.toMap());
        }

        return devices;
    }

}
