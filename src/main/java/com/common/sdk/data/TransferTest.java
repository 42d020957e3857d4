/*
 * Runs a transfer test of a size given in mebibytes by calling transmitTest through reflection on
 * the system service registered as "Max3255". Class-lookup, method-lookup and illegal-argument
 * invocation failures are logged and rethrown as InternalErrorException.
 */
package com.common.sdk.data;

import android.content.Context;
import android.util.Log;

import com.telpo.tps550.api.InternalErrorException;

import java.lang.reflect.Method;

public class TransferTest {
    private Context mContext;
    private static final String TAG = "TransferTest";

    public TransferTest(Context context) {
        mContext=context;
    }

    public synchronized int transmitTest(int size) throws Exception {
        // The size is scaled from mebibytes to bytes, so 2 becomes 2 * 1024 * 1024 = 2097152.
        int totalByte=size*1024*1024;
        Class testerClass;
        Method open;
        Object test;
        try {
            testerClass = Class.forName("com.common.sdk.max3255.Max32555ServiceManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "寻找失败");
            throw new InternalErrorException();
        }
        // The service object is the receiver for the method found on the class loaded above.
        test=mContext.getSystemService("Max3255");
        try {
            open=testerClass.getMethod("transmitTest",int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.d(TAG, "打开失败");
            throw new InternalErrorException();
        }

        try {
            // The reflective result is cast to Integer and unboxed as the return value.
            return (Integer)open.invoke(test,totalByte);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "执行失败");
            e.printStackTrace();
            throw new InternalErrorException();
        }
    }
}
