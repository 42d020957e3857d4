/*
 * Defines a Binder contract for driving a scanner service from another process. The Proxy packs
 * each call into a Parcel, and Stub.onTransact unpacks it and calls the concrete implementation.
 * Stub.asInterface picks between the two: it hands back the local object when the binder lives in
 * the same process, and wraps the binder in a Proxy otherwise. Every call writes the interface
 * token first and then its arguments in a fixed order, which onTransact reads back in that same
 * order. Boolean results travel back as an int after the exception header. A process-wide
 * fallback, set once through setDefaultImpl, serves Proxy calls that the remote side leaves
 * unhandled.
 */
package com.evlalio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CSscanner extends IInterface {
    void SaveScannedCode(boolean save, String code) throws RemoteException;

    /**
     * Scan output does not come back as a return value. The service receives the callback and can
     * later report through CSscannerCallback.getResults.
     */
    void getScanResult(CSscannerCallback callback) throws RemoteException;

    boolean isScannerOpened() throws RemoteException;

    void scannerDestroy() throws RemoteException;

    void scannerDisable() throws RemoteException;

    void scannerEnable() throws RemoteException;

    boolean scannerHardwareExist() throws RemoteException;

    /**
     * The returned boolean is whatever the implementation reports. It crosses the wire as 1 or 0
     * and is decoded as nonzero-means-true.
     */
    boolean setContinuousModeDelay(int delay) throws RemoteException;

    void setFlash(boolean enabled) throws RemoteException;

    void setScanMode(String mode) throws RemoteException;

    void setScannerBeep(boolean enabled) throws RemoteException;

    void setScannerVibrating(boolean enabled) throws RemoteException;

    void startScanner() throws RemoteException;

    void stopScanner() throws RemoteException;

    /**
     * A service extends this class and implements the scanner methods. The constructor registers
     * the instance under DESCRIPTOR, so a caller in the same process gets it back directly from
     * asInterface.
     */
    public static abstract class Stub extends Binder implements CSscanner {
        /**
         * The Proxy writes this as the interface token, each onTransact case checks it with
         * enforceInterface, and INTERFACE_TRANSACTION returns it. Client and service must carry
         * the identical string, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.evlalio.CSscanner";
        /**
         * These codes are the wire protocol shared by Proxy and onTransact, which both read them
         * from here.
         */
        static final int TRANSACTION_SaveScannedCode = 14;
        /**
         * Every code must stay distinct, because a repeated value would become a duplicate case
         * label in onTransact and fail to compile. Renumbering a code breaks any peer built with
         * the old numbering.
         */
        static final int TRANSACTION_getScanResult = 11;
        static final int TRANSACTION_isScannerOpened = 12;
        static final int TRANSACTION_scannerDestroy = 6;
        static final int TRANSACTION_scannerDisable = 5;
        static final int TRANSACTION_scannerEnable = 4;
        static final int TRANSACTION_scannerHardwareExist = 3;
        static final int TRANSACTION_setContinuousModeDelay = 13;
        static final int TRANSACTION_setFlash = 9;
        static final int TRANSACTION_setScanMode = 10;
        static final int TRANSACTION_setScannerBeep = 2;
        static final int TRANSACTION_setScannerVibrating = 1;
        static final int TRANSACTION_startScanner = 7;
        static final int TRANSACTION_stopScanner = 8;

        private static class Proxy implements CSscanner {
            /**
             * Static, so one fallback is shared by every Proxy in the process. Only setDefaultImpl
             * writes it.
             */
            public static CSscanner sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return CSscanner.Stub.DESCRIPTOR;
            }

            /**
             * Booleans cross the wire as 1 or 0. The matching onTransact case treats any nonzero
             * int as true.
             */
            public void setScannerVibrating(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    // Flags 0 make this a blocking call that waits for the reply. transact returns
                    // false only when the remote side did not handle the code. Only in that case,
                    // and only when a fallback is set, does the call go to the fallback instead.
                    if (this.mRemote.transact(TRANSACTION_setScannerVibrating, data, reply, 0) || CSscanner.Stub.getDefaultImpl() == null) {
                        // Rethrows any exception the service side recorded in the reply header.
                        // This must precede any read of a return value.
                        reply.readException();
                    } else {
                        CSscanner.Stub.getDefaultImpl().setScannerVibrating(enabled);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setScannerBeep(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    if (this.mRemote.transact(TRANSACTION_setScannerBeep, data, reply, 0) || CSscanner.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        CSscanner.Stub.getDefaultImpl().setScannerBeep(enabled);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The condition is the inverse of the void methods' form but routes the same way. An
             * unhandled code with a fallback set returns the fallback's answer; otherwise the
             * reply is read.
             */
            public boolean scannerHardwareExist() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_scannerHardwareExist, data, reply, 0) && CSscanner.Stub.getDefaultImpl() != null) {
                        return CSscanner.Stub.getDefaultImpl().scannerHardwareExist();
                    }
                    reply.readException();
                    // The service wrote 1 or 0 after the no-exception header. A written 1 returns
                    // true, and 0 returns false.
                    return reply.readInt() != 0;
                } finally {
                    // Runs on every exit path, including the early return through the fallback.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void scannerEnable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_scannerEnable, data, reply, 0) || CSscanner.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        CSscanner.Stub.getDefaultImpl().scannerEnable();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void scannerDisable() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_scannerDisable, data, reply, 0) || CSscanner.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        CSscanner.Stub.getDefaultImpl().scannerDisable();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void scannerDestroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_scannerDestroy, data, reply, 0) || CSscanner.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        CSscanner.Stub.getDefaultImpl().scannerDestroy();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * No arguments follow the token. The service identifies the call solely by its
             * transaction code.
             */
            public void startScanner() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_startScanner, data, reply, 0) || CSscanner.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        CSscanner.Stub.getDefaultImpl().startScanner();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopScanner() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_stopScanner, data, reply, 0) || CSscanner.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        CSscanner.Stub.getDefaultImpl().stopScanner();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setFlash(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    if (this.mRemote.transact(TRANSACTION_setFlash, data, reply, 0) || CSscanner.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        CSscanner.Stub.getDefaultImpl().setFlash(enabled);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Parcel.writeString accepts null, and the service's readString then yields null. A
             * null mode therefore reaches the implementation unchanged.
             */
            public void setScanMode(String mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    data.writeString(mode);
                    if (this.mRemote.transact(TRANSACTION_setScanMode, data, reply, 0) || CSscanner.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        CSscanner.Stub.getDefaultImpl().setScanMode(mode);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Only the callback's binder is sent. The service rebuilds it with
             * CSscannerCallback.Stub.asInterface, so across processes it receives a Proxy that
             * calls back into this side. A null callback goes out as a null binder and arrives as
             * null.
             */
            public void getScanResult(CSscannerCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    if (this.mRemote.transact(TRANSACTION_getScanResult, data, reply, 0) || CSscanner.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        CSscanner.Stub.getDefaultImpl().getScanResult(callback);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isScannerOpened() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_isScannerOpened, data, reply, 0) && CSscanner.Stub.getDefaultImpl() != null) {
                        return CSscanner.Stub.getDefaultImpl().isScannerOpened();
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The delay is sent as-is, with no range check on this side. Any limit is up to the
             * implementation.
             */
            public boolean setContinuousModeDelay(int delay) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    data.writeInt(delay);
                    if (!this.mRemote.transact(TRANSACTION_setContinuousModeDelay, data, reply, 0) && CSscanner.Stub.getDefaultImpl() != null) {
                        return CSscanner.Stub.getDefaultImpl().setContinuousModeDelay(delay);
                    }
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void SaveScannedCode(boolean save, String code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(CSscanner.Stub.DESCRIPTOR);
                    // The order is save first, then code. The TRANSACTION_SaveScannedCode branch of
                    // onTransact reads them in that same order.
                    data.writeInt(save ? 1 : 0);
                    data.writeString(code);
                    if (this.mRemote.transact(TRANSACTION_SaveScannedCode, data, reply, 0) || CSscanner.Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        // The fallback receives the caller's original arguments, not values read
                        // back from a parcel.
                        CSscanner.Stub.getDefaultImpl().SaveScannedCode(save, code);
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

        /**
         * A null binder yields null rather than a Proxy. queryLocalInterface finds the object
         * attached by the Stub constructor only when the binder belongs to this process. That lets
         * same-process callers skip parceling entirely.
         */
        public static CSscanner asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof CSscanner)) ? new Proxy(binder) : (CSscanner) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case verifies the token, reads arguments in the Proxy's write order, and calls the
         * implementation. It then writes the no-exception header, plus a 1 or 0 for boolean
         * results, and returns true to mark the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared by the three cases that return a boolean. Each assigns it before writing it.
            boolean result;
            switch (code) {
                case TRANSACTION_setScannerVibrating:
                    // enforceInterface throws a SecurityException when the token in the parcel
                    // does not match DESCRIPTOR. In that case the implementation is not called.
                    data.enforceInterface(DESCRIPTOR);
                    setScannerVibrating(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setScannerBeep:
                    data.enforceInterface(DESCRIPTOR);
                    setScannerBeep(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_scannerHardwareExist:
                    data.enforceInterface(DESCRIPTOR);
                    result = scannerHardwareExist();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_scannerEnable:
                    data.enforceInterface(DESCRIPTOR);
                    scannerEnable();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_scannerDisable:
                    data.enforceInterface(DESCRIPTOR);
                    scannerDisable();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_scannerDestroy:
                    data.enforceInterface(DESCRIPTOR);
                    scannerDestroy();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startScanner:
                    data.enforceInterface(DESCRIPTOR);
                    startScanner();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopScanner:
                    data.enforceInterface(DESCRIPTOR);
                    stopScanner();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setFlash:
                    data.enforceInterface(DESCRIPTOR);
                    setFlash(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setScanMode:
                    data.enforceInterface(DESCRIPTOR);
                    setScanMode(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getScanResult:
                    data.enforceInterface(DESCRIPTOR);
                    getScanResult(CSscannerCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isScannerOpened:
                    data.enforceInterface(DESCRIPTOR);
                    result = isScannerOpened();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_setContinuousModeDelay:
                    data.enforceInterface(DESCRIPTOR);
                    result = setContinuousModeDelay(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case TRANSACTION_SaveScannedCode:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so readInt runs before readString,
                    // matching the Proxy's write order.
                    SaveScannedCode(data.readInt() != 0, data.readString());
                    reply.writeNoException();
                    return true;
                // Answered without a token check. This lets a peer query which interface the
                // binder implements.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder.onTransact. It returns false for codes it does
                    // not handle, and that false is what lets a Proxy fall back to its default
                    // implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * One-shot setter. Once a fallback is stored, any further call throws, even one passing
         * null, because that check runs first. A null before any fallback is stored just returns
         * false and leaves the slot empty.
         */
        public static boolean setDefaultImpl(CSscanner impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static CSscanner getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method does nothing, and the boolean queries return false. It suits setDefaultImpl or
     * callers that need an inert instance; asBinder returning null means it cannot be sent over
     * Binder.
     */
    public static class Default implements CSscanner {
        public void SaveScannedCode(boolean save, String code) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }

        public void getScanResult(CSscannerCallback callback) throws RemoteException {
        }

        public boolean isScannerOpened() throws RemoteException {
            return false;
        }

        public void scannerDestroy() throws RemoteException {
        }

        public void scannerDisable() throws RemoteException {
        }

        public void scannerEnable() throws RemoteException {
        }

        public boolean scannerHardwareExist() throws RemoteException {
            return false;
        }

        public boolean setContinuousModeDelay(int delay) throws RemoteException {
            return false;
        }

        public void setFlash(boolean enabled) throws RemoteException {
        }

        public void setScanMode(String mode) throws RemoteException {
        }

        public void setScannerBeep(boolean enabled) throws RemoteException {
        }

        public void setScannerVibrating(boolean enabled) throws RemoteException {
        }

        public void startScanner() throws RemoteException {
        }

        public void stopScanner() throws RemoteException {
        }
    }
}
