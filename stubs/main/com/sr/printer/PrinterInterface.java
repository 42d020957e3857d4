/*
 * Stand-in for the device's print service interface (an AIDL interface on the device), shaped
 * like CcReaderInterface. Only the members that CsPrinter calls; the service lives in the same
 * process here, so Stub.asInterface hands back the local binder.
 */
package com.sr.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterInterface extends IInterface {
    boolean printText_FullParam(String text, int textSize, int lineSpacing, int letterSpacing,
            int alignment, boolean bold, boolean underline) throws RemoteException;

    boolean printBitmap(Bitmap bitmap) throws RemoteException;

    abstract class Stub extends Binder implements PrinterInterface {
        private static final String DESCRIPTOR = "com.sr.printer.PrinterInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PrinterInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof PrinterInterface ? (PrinterInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
