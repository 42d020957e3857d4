/*
 * The start: it launches the app through Hote, then reads Dart-side calls from standard input,
 * "canal méthode {json}" one a line, and prints each reply, each call that native code makes to
 * the Dart side, what the printers received, the activities that the app started and the install
 * status that the app logged. {"octets": "1B40"} stands for Dart's Uint8List. Lines on "appareil"
 * stand for what the device and its user do: "appel {"etat": 2}" sets the call's state,
 * "diffusion {"action": …, "fuseau": …}" sends a system broadcast, "retour {}" brings the user
 * back to the app, "installe {"paquet": …}" installs a package.
 */
package demarrage

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.TimeZone
import java.util.UUID
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Demarrage {

  @Test
  fun demarrer() {
    val hote = Hote()
    hote.surDart = { println("<- $it") }
    hote.lancer()
    // Le logo que l'app garde dans ses fichiers : un rectangle plein, à défaut du vrai.
    hote.app.openFileOutput("logo", 0).use {
      Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        .compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    println("prêt : une ligne « canal méthode {json} » par appel")
    var imprimes = 0
    var journal = 0
    val recu = shadowOf(hote.imprimanteBluetooth.createRfcommSocketToServiceRecord(UUID(0, 0))).outputStreamSink
    generateSequence(::readLine).map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { ligne ->
      println("> $ligne")
      val mots = ligne.split(Regex("\\s+"), 3)
      try {
        val args = depuisJson(mots.getOrElse(2) { "" })
        if (mots[0] == "appareil") appareil(hote, mots[1], args as Map<*, *>)
        else hote.appeler(mots[0], mots.getOrElse(1) { "" }, args) { println(it) }
      } catch (e: Exception) {
        println("!! ligne illisible : ${e.message}")
      }
      hote.imprimante.imprime.drop(imprimes).forEach { println("[imprimante] $it") }
      imprimes = hote.imprimante.imprime.size
      val octets = ByteArray(runCatching { recu.available() }.getOrDefault(0)).also { recu.read(it) }
      if (octets.isNotEmpty()) println("[bluetooth] ${hex(octets)}")
      val lignes = ShadowLog.getLogsForTag("StatutInstallation")
      lignes.drop(journal).forEach { println("[journal] ${it.msg}") }
      journal = lignes.size
      while (true) {
        val intent = shadowOf(hote.app).nextStartedActivity ?: break
        println("[activité] ${intent.action} ${intent.data ?: ""} ${intent.`package` ?: ""}".trimEnd())
      }
    }
    // Fin de l'entrée : les réponses différées (USSD) arrivent quand leur heure vient.
    shadowOf(Looper.getMainLooper()).runToEndOfTasks()
  }

  /** Ce que font l'appareil et son utilisateur : un appel, une diffusion du système, un retour dans l'app, une installation. */
  private fun appareil(hote: Hote, evenement: String, args: Map<*, *>) {
    when (evenement) {
      "appel" -> shadowOf(hote.app.getSystemService(TelephonyManager::class.java)).setCallState(args["etat"] as Int)
      "diffusion" -> {
        (args["fuseau"] as? String)?.let { TimeZone.setDefault(TimeZone.getTimeZone(it)) }
        hote.app.sendBroadcast(Intent(args["action"] as String))
      }
      "retour" -> hote.controleur.pause().resume()
      "installe" -> shadowOf(hote.app.packageManager).installPackage(PackageInfo().apply { packageName = args["paquet"] as String })
      else -> println("?? appareil : appel {\"etat\": n}, diffusion {\"action\": …, \"fuseau\": …}, retour {} ou installe {\"paquet\": …}")
    }
    hote.attendre()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val resultat = JUnitCore.runClasses(Demarrage::class.java)
      resultat.failures.forEach { println(it.trace) }
      exitProcess(if (resultat.wasSuccessful()) 0 else 1)
    }
  }
}
