/*
 * Forwards print calls to the print service that PrinterServiceUtil binds, as CsSam forwards to
 * the card reader. Each call fetches the service again and returns false if it is unavailable; a
 * RemoteException is printed and reported as false.
 */
package com.calmefen.androidqapi.api;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.calmefen.androidqapi.api.Utils.PrinterServiceUtil;
import com.sr.printer.PrinterInterface;

public class CsPrinter {

    public static boolean printText_FullParam(String text, int textSize, int lineSpacing,
            int letterSpacing, int alignment, boolean bold, boolean underline) {
        PrinterInterface printer = PrinterServiceUtil.getPrinterService();
        if (printer != null) {
            try {
                return printer.printText_FullParam(text, textSize, lineSpacing, letterSpacing,
                        alignment, bold, underline);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static boolean printBitmap(Bitmap bitmap) {
        PrinterInterface printer = PrinterServiceUtil.getPrinterService();
        if (printer != null) {
            try {
                return printer.printBitmap(bitmap);
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
