/*
 * Prints a stored logo bitmap and text lines through the static CsPrinter API. loadBitmap reads a
 * file from the app's private storage, and printLogo sends the result to the printer. printText
 * picks one of three fixed text layouts by a type string, and this object keeps no state.
 */
package com.example.bluetooth_printer_connect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.calmefen.androidqapi.api.CsPrinter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PrintMobilot {

    /**
     * Returns null when the file is missing or when BitmapFactory cannot decode its bytes, so
     * callers must check the result.
     */
    public Bitmap loadBitmap(Context context, String image) {
        Bitmap bmp = null;
        FileInputStream fis = null;
        try {
            // Read the image from the app's private files.
            fis = context.openFileInput(image);
            bmp = BitmapFactory.decodeStream(fis);

        }catch (FileNotFoundException e) {
            Log.d("file", "file not found");
            e.printStackTrace();
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return bmp;
    }

    public void printLogo(Context context) {
        try {
            Bitmap bitmap = loadBitmap(context, "logo");
            // A missing or undecodable logo file is skipped without printing anything.
            if(bitmap!=null) {
                CsPrinter.printBitmap(bitmap);
            }
        } catch(Exception exception) {
            Log.e("error logo", "can't print logo");
        }
    }

    /**
     * Only "normal", "center" and "center2" print anything; any other type is ignored, and a null
     * type throws NullPointerException.
     */
    public void printText(String type, String data) {
        if(type.equals("normal")) {
            textNormal(data);
        } else if(type.equals("center")) {
            center(data);
        } else if(type.equals("center2")) {
            center2(data);
        }
    }

    /**
     * These methods differ only in the fixed argument values passed to printText_FullParam; right
     * and right2 cannot be reached through printText.
     */
    public void textNormal(String data) {
        CsPrinter.printText_FullParam(data, 24, 2, 5, 3, true, false);
    }
    public void center(String data) {
        CsPrinter.printText_FullParam(data, 24, 2, 5, 1, true, false);
    }
    public void center2(String data) {
        CsPrinter.printText_FullParam(data, 1, 2, 1, 1, true, false);
    }
    public void right(String data) {
        CsPrinter.printText_FullParam(data, 24, 1, 1, 3, false, false);
    }
    public void right2(String data) {
        CsPrinter.printText_FullParam(data, 33, 1, 1, 3, true, false);
    }
}
