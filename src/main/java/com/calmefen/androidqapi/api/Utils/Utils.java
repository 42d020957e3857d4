/*
 * Reports whether the package named by GMS_PACKAGE is installed by asking PackageManager for its
 * info with no flags, and reads NameNotFoundException as absent.
 */
package com.calmefen.androidqapi.api.Utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {
    public static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * True when Google Mobile Services are installed on the device.
     */
    public static boolean isGMS(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
