/*
 * Stand-in for the device's printer, the service behind com.sr.printer: it keeps what it was
 * given, one line a job, where the start and the tests read it.
 */
package demarrage

import android.graphics.Bitmap
import com.sr.printer.PrinterInterface
import java.util.concurrent.CopyOnWriteArrayList

class Imprimante : PrinterInterface.Stub() {
  val imprime = CopyOnWriteArrayList<String>()

  override fun printText_FullParam(text: String, textSize: Int, lineSpacing: Int, letterSpacing: Int,
                                   alignment: Int, bold: Boolean, underline: Boolean): Boolean {
    imprime += "texte \"$text\" $textSize $lineSpacing $letterSpacing $alignment $bold $underline"
    return true
  }

  override fun printBitmap(bitmap: Bitmap): Boolean {
    imprime += "image ${bitmap.width}x${bitmap.height}"
    return true
  }
}
