/*
 * Holds one process-wide binding to the card reader AIDL service. bindService releases any earlier
 * binding and then binds again; atService is set only when onServiceConnected fires and is cleared
 * on disconnect or unbind, so getSamService returns null until the connection arrives. The
 * connection, the context that bound it and the interface are shared static state.
 */
package com.calmefen.androidqapi.api.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.sr.ccreader.CcReaderInterface;

public class SamServiceUtil {
    private static final String TAG = "PrinterServiceUtil";
    public static CcReaderInterface atService = null;
    static ServiceConnection serviceConnection;
    static Context boundContext;

    public static void bindService(Context context) {
        // A connection bound earlier is released, with the context that bound it, before it is
        // replaced.
        if (serviceConnection != null) {
            unbindService(boundContext);
        }
        boundContext = context;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(TAG, "aidl connect fail");
                atService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.e(TAG, "aidl connect success");
                atService = CcReaderInterface.Stub.asInterface(service);
            }
        };

        // BIND_AUTO_CREATE starts the service if it is not running; this call returns before
        // onServiceConnected runs.
        context.bindService(getPrintIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void unbindService(Context context) {
        if (serviceConnection != null) {
            Log.e(TAG,"断开连接 connection = null");
            context.unbindService(serviceConnection);
            // Clearing the connection turns a repeated unbind into a log line, because unbinding a
            // connection that is not registered throws IllegalArgumentException.
            serviceConnection = null;
            boundContext = null;
            atService = null;
        } else {
            Log.e(TAG,"已经断开了连接");
        }
    }

    public static CcReaderInterface getSamService() {
        return atService;
    }

    public static Intent getPrintIntent() {
        Intent intent = new Intent();
        intent.setAction("sr.intent.action.CONN_CCREADER_SERVICE_AIDL");
        // Setting the package makes the intent explicit, which bindService requires from Android
        // 5.0 on.
        intent.setPackage("com.sr.ccreader");
        return intent;
    }
}
