/*
 * Defines a Binder contract for delivering one EVResult from the scanner service back to a client.
 * A client extends Stub and passes it to CSscanner.getScanResult, and the service side reaches it
 * through asInterface, as a Proxy when across processes. The Proxy writes a presence flag and then
 * the parcelled result. Stub.onTransact reads the flag, rebuilds the result through
 * EVResult.CREATOR, and invokes getResults. Fallback handling and the Default class follow the
 * same pattern as CSscanner.
 */
package com.evlalio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CSscannerCallback extends IInterface {
    void getResults(EVResult result) throws RemoteException;

    public static abstract class Stub extends Binder implements CSscannerCallback {
        private static final String DESCRIPTOR = "com.evlalio.CSscannerCallback";
        static final int TRANSACTION_getResults = 1;

        private static class Proxy implements CSscannerCallback {
            public static CSscannerCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return CSscannerCallback.Stub.DESCRIPTOR;
            }

            /**
             * The result is marshalled with a leading flag: 0 means null and nothing more follows,
             * while 1 is followed by the fields written by EVResult.writeToParcel.
             */
            public void getResults(EVResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscannerCallback.Stub.DESCRIPTOR);
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A blocking call. The fallback is used only when the remote side leaves the
                    // code unhandled and a fallback has been set.
                    if (this.mRemote.transact(TRANSACTION_getResults, data, reply, 0) || CSscannerCallback.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        CSscannerCallback.Stub.getDefaultImpl().getResults(result);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CSscannerCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof CSscannerCallback)) ? new Proxy(binder) : (CSscannerCallback) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Stays null when the flag read below is 0, so a null sent by the Proxy arrives as
            // null.
            EVResult result = null;
            if (code == TRANSACTION_getResults) {
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    // createFromParcel must consume exactly what writeToParcel produced, since
                    // both sides rely on the same field order.
                    result = (EVResult) EVResult.CREATOR.createFromParcel(data);
                }
                getResults(result);
                reply.writeNoException();
                return true;
            } else if (code != IBinder.INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Same one-shot rule as in CSscanner: a second call throws once a fallback is stored, and
         * null returns false.
         */
        public static boolean setDefaultImpl(CSscannerCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static CSscannerCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    public static class Default implements CSscannerCallback {
        public IBinder asBinder() {
            return null;
        }

        public void getResults(EVResult result) throws RemoteException {
        }
    }
}
