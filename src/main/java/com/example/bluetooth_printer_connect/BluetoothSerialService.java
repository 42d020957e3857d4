/*
 * connect() cancels both threads and starts a ConnectThread. When its socket connects, connected()
 * hands the socket to a ConnectedThread, sends the device name and moves to STATE_CONNECTED. When
 * connecting or reading fails, fail() sends a toast text and start() returns to STATE_LISTEN. The
 * state and both thread fields are guarded by the instance's monitor. Each callback from a thread
 * first checks that the thread is still the current one, so a thread cancelled by stop(), start()
 * or a newer connect() changes nothing. Every setState sends the new state to the handler as arg1.
 */
package com.example.bluetooth_printer_connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps one RFCOMM connection of the serial port profile to a Bluetooth device: one thread
 * connects, another reads while connected. Each state change, what is read (as text and as
 * bytes), the device's name and a failed or lost connection go to the plugin's handler as its
 * MESSAGE_* messages.
 */
public class BluetoothSerialService {
    private static final String TAG = "BluetoothSerialService";
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    /**
     * Set by start() and after a failure; no thread here accepts incoming connections, so it means
     * idle and ready for connect().
     */
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private int state = STATE_NONE;

    public BluetoothSerialService(Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    /** Null on devices without Bluetooth. */
    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(BluetoothPrinterConnectPlugin.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /** Drops any connection and waits for the next connect. */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_LISTEN);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    public synchronized void connect(BluetoothDevice device, boolean secure) {
        cancelThreads();
        // connect() holds the monitor until setState has run, so connected() on the new thread
        // waits for it, and STATE_CONNECTING always reaches the handler before STATE_CONNECTED.
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        setState(STATE_CONNECTING);
    }

    /** Sends the bytes over the connection to device; nothing is sent while not connected. */
    public void write(byte[] out, BluetoothDevice device) {
        ConnectedThread connection;
        // The thread is taken under the lock but written to outside it, so a slow socket write
        // does not block state changes; if the thread is cancelled in between, the write hits a
        // closed socket and is only logged.
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return;
            }
            connection = connectedThread;
        }
        connection.write(out);
    }

    /**
     * Callers hold the monitor. Nulling the fields is what makes fail() ignore the IOException
     * that a cancelled thread throws once its socket is closed.
     */
    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) {
        // A connect that was cancelled meanwhile keeps no socket.
        if (from != connectThread) {
            from.cancel();
            return;
        }
        // The connect thread is dropped without cancel(), because its socket now belongs to the
        // ConnectedThread and cancel() would close it.
        connectThread = null;
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        sendText(BluetoothPrinterConnectPlugin.MESSAGE_DEVICE_NAME, BluetoothPrinterConnectPlugin.DEVICE_NAME, device.getName());
        setState(STATE_CONNECTED);
    }

    /** Reports a failed or lost connection, unless the thread was cancelled on purpose. */
    private synchronized void fail(Thread from, String text) {
        if (from != connectThread && from != connectedThread) {
            return;
        }
        sendText(BluetoothPrinterConnectPlugin.MESSAGE_TOAST, BluetoothPrinterConnectPlugin.TOAST, text);
        // start() re-enters the monitor, which Java allows, then cancels the failed thread and
        // nulls its field, so any later failure report from that thread is ignored.
        start();
    }

    private void sendText(int what, String key, String text) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        /**
         * Volatile because run() assigns it on the connecting thread while cancel() may read it
         * from another thread. A cancel() before the socket exists closes nothing, and the
         * identity check in connected() then drops the late connection.
         */
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                socket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                cancel();
                fail(this, "Unable to connect device");
                return;
            }
            connected(this, socket, device);
        }

        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                while (true) {
                    int count = in.read(buffer);
                    // read() returns -1 at end of stream; turning that into an IOException sends
                    // it down the same lost-connection path as a read error.
                    if (count < 0) {
                        throw new IOException("end of stream");
                    }
                    // Each read sends two messages. The text is decoded with the platform default
                    // charset. The bytes are copied because buffer is reused, so a 5-byte read
                    // yields a 5-byte array even when an earlier read filled more of buffer.
                    handler.obtainMessage(BluetoothPrinterConnectPlugin.MESSAGE_READ, new String(buffer, 0, count)).sendToTarget();
                    handler.obtainMessage(BluetoothPrinterConnectPlugin.MESSAGE_READ_RAW, Arrays.copyOf(buffer, count)).sendToTarget();
                }
            } catch (IOException e) {
                Log.e(TAG, "connection lost", e);
                fail(this, "Device connection was lost");
            }
        }

        void write(byte[] bytes) {
            try {
                socket.getOutputStream().write(bytes);
                // MESSAGE_WRITE is sent only after a successful write; a failed write is logged
                // and the handler hears nothing.
                handler.obtainMessage(BluetoothPrinterConnectPlugin.MESSAGE_WRITE, bytes).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        /**
         * Closing the socket makes the blocked read() in run() throw, which ends that thread
         * through fail().
         */
        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
