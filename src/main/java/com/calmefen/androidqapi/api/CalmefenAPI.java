/*
 * Constructing the API starts binding every service the library uses: the remote service only when
 * Utils.isGMS returns false, then the printer and SAM services in all cases, each through its
 * static util class.
 */
package com.calmefen.androidqapi.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.calmefen.androidqapi.api.Utils.PrinterServiceUtil;
import com.calmefen.androidqapi.api.Utils.SamServiceUtil;
import com.calmefen.androidqapi.api.Utils.ServiceUtil;
import com.calmefen.androidqapi.api.Utils.Utils;

public class CalmefenAPI {
    public static String TAG = "AndroidGoCSApi";
    public static CsSimSlot simSlot;


    public CalmefenAPI(Context context) {

        Log.e("rowan",""+Build.VERSION.SDK_INT);

        // The remote service is only bound on devices without Google Mobile Services
        if(!Utils.isGMS(context))
           ServiceUtil.bindRemoteService(context);

        PrinterServiceUtil.bindService(context);
        // Binding is asynchronous, so SamServiceUtil.getSamService can still return null right
        // after this constructor returns.
        SamServiceUtil.bindService(context);
    }

}
