/*
 * An example of the device SDK's card-reader API (CsSam), as its user writes it: open a slot,
 * power the card on, send each APDU given in hex on the command line, power off, close, destroy.
 * It runs under Robolectric, with the reader stand-in (LecteurSam) bound as the start binds it:
 *   mvn -B -q test-compile exec:java -Dexec.mainClass=demarrage.ExempleSam -Dexec.args="00A40000023F00 0084000008"
 */
package demarrage

import com.calmefen.androidqapi.api.CsSam
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class ExempleSam {

  @Test
  fun exemple() {
    val hote = Hote().apply { installer() }
    val sam = CsSam(hote.app)
    hote.attendre()
    sam.open(0)
    println("ATR : ${hex(sam.IccPowerOn(0))}")
    for (apdu in System.getProperty("exemple.apdus").split(" ").filter { it.isNotEmpty() }) {
      println("$apdu -> ${hex(sam.sendApdu(0, octets(apdu)))}")
    }
    println("hors tension : ${hex(sam.IccPowerOff(0))}")
    sam.close(0)
    sam.destroy()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      // Robolectric recharge cette classe : les APDU passent par une propriété du système.
      System.setProperty("exemple.apdus", args.joinToString(" "))
      val resultat = JUnitCore.runClasses(ExempleSam::class.java)
      resultat.failures.forEach { println(it.trace) }
      exitProcess(if (resultat.wasSuccessful()) 0 else 1)
    }
  }
}
