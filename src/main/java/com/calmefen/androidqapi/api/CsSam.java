/*
 * Wraps a remote card-reader service that SamServiceUtil binds and unbinds, forwarding open,
 * close, read, write and speed calls for the slot index pos. The constructor binds and destroy
 * unbinds. Each call fetches the service again and returns null or false if it is unavailable.
 * Power-on, power-off and sendApdu each write a framed command and then read the reply. A
 * RemoteException is printed and reported as null or false.
 */
package com.calmefen.androidqapi.api;

import android.content.Context;
import android.os.RemoteException;

import com.calmefen.androidqapi.api.Utils.SamServiceUtil;
import com.sr.ccreader.CcReaderInterface;

public class CsSam {
    private Context mContext;

    /**
     * Every other method checks getSamService for null, so a call made while no service is
     * available returns null or false instead of throwing.
     */
    public CsSam(Context mContext) {
        this.mContext = mContext;
        SamServiceUtil.bindService(this.mContext);
    }

    /**
     * Unbinds with the same context given to the constructor.
     */
    public void destroy() {
        SamServiceUtil.unbindService(mContext);
    }

    public void open(int pos) {
        CcReaderInterface reader = SamServiceUtil.getSamService();
        if (reader != null) {
            try {
                reader.open(pos);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void close(int pos) {
        CcReaderInterface reader = SamServiceUtil.getSamService();
        if (reader != null) {
            try {
                reader.close(pos);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a fixed ten-byte command and returns whatever the next read yields. The write's
     * boolean result is ignored, so a failed write still leads to a read.
     */
    public byte[] IccPowerOn(int pos) {
        CcReaderInterface reader = SamServiceUtil.getSamService();
        byte cmd1[] = new byte[]{0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02,
                0x00, 0x00, 0x00};
        if (reader != null) {

            try {
                reader.write(pos, cmd1);
                return reader.read(pos);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * A null result can mean either that no service is available or that a RemoteException
     * occurred, and callers cannot tell which.
     */
    public byte[] read(int pos) {
        CcReaderInterface reader = SamServiceUtil.getSamService();
        if (reader != null) {
            try {
                return reader.read(pos);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public boolean write(int pos, byte[] cmd) {
        CcReaderInterface reader = SamServiceUtil.getSamService();
        if (reader != null) {
            try {
                return reader.write(pos, cmd);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public boolean setSpeed(int pos, int param) {
        CcReaderInterface reader = SamServiceUtil.getSamService();
        if (reader != null) {
            try {
                return reader.setSpeed(pos, param);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * cmd must be non-null because cmd.length is read before the service check. For example, a
     * 5-byte APDU becomes 6F 05 00 00 00 00 00 00 00 00 followed by those 5 bytes, 15 bytes in
     * all.
     */
    public byte[] sendApdu(int pos, byte[] cmd) {
        CcReaderInterface reader = SamServiceUtil.getSamService();
        // Frame: 0x6F, little-endian APDU length, five zero bytes, then the APDU
        byte cmd1[] = new byte[]{0x6F};
        cmd1 = addBytes(cmd1, intToBytes(cmd.length));
        cmd1 = addBytes(cmd1, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00});
        cmd1 = addBytes(cmd1, cmd);
        if (reader != null) {

            try {
                reader.write(pos, cmd1);
                return reader.read(pos);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Makes the same write-then-read round trip as IccPowerOn, using its own fixed command.
     */
    public byte[] IccPowerOff(int pos) {
        CcReaderInterface reader = SamServiceUtil.getSamService();
        byte cmd1[] = new byte[]{0x63, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00};
        if (reader != null) {

            try {
                reader.write(pos, cmd1);
                return reader.read(pos);
            } catch (RemoteException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Stores the int least-significant byte first, so 0x0102 becomes 02 01 00 00. The byte casts
     * keep only the low eight bits, so negative values also split correctly.
     */
    private byte[] intToBytes(int number) {

        byte[] bytes = new byte[4];
        bytes[0] = (byte) (0x000000FF & number);
        bytes[1] = (byte) ((0x0000FF00 & number) >> 8);
        bytes[2] = (byte) ((0x00FF0000 & number) >> 16);
        bytes[3] = (byte) ((0xFF000000 & number) >> 24);

        return bytes;
    }

    /**
     * Always returns a new array of both inputs in order and changes neither input.
     */
    private byte[] addBytes(byte[] data1, byte[] data2) {
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }
}
