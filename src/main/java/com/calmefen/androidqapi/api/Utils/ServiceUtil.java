package com.calmefen.androidqapi.api.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Binds the device's remote service, which stands in for Google Mobile Services on devices
 * without them. The binder is kept for as long as the connection lasts.
 */
public class ServiceUtil {
    private static final String TAG = "ServiceUtil";
    public static IBinder remoteService = null;
    static ServiceConnection serviceConnection;
    static Context boundContext;

    public static void bindRemoteService(Context context) {
        // A connection bound earlier is released, with the context that bound it, before it is
        // replaced.
        if (serviceConnection != null) {
            boundContext.unbindService(serviceConnection);
        }
        boundContext = context;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(TAG, "remote service disconnected");
                remoteService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.e(TAG, "remote service connected");
                remoteService = service;
            }
        };

        context.bindService(getRemoteIntent(), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static Intent getRemoteIntent() {
        Intent intent = new Intent();
        intent.setAction("sr.intent.action.CONN_REMOTE_SERVICE_AIDL");
        intent.setPackage("com.sr.remote");
        return intent;
    }
}
