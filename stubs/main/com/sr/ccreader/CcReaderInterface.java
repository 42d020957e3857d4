/*
 * Stand-in for the device's card-reader service interface (an AIDL interface on the device). Only
 * the members that CsSam and SamServiceUtil call; the service lives in the same process here, so
 * Stub.asInterface hands back the local binder.
 */
package com.sr.ccreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface CcReaderInterface extends IInterface {
    void open(int pos) throws RemoteException;

    void close(int pos) throws RemoteException;

    byte[] read(int pos) throws RemoteException;

    boolean write(int pos, byte[] cmd) throws RemoteException;

    boolean setSpeed(int pos, int param) throws RemoteException;

    abstract class Stub extends Binder implements CcReaderInterface {
        private static final String DESCRIPTOR = "com.sr.ccreader.CcReaderInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CcReaderInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof CcReaderInterface ? (CcReaderInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
