/*
 * The start: it launches the app through Hote, then reads Dart-side calls from standard input,
 * "canal méthode {json}" one a line, and prints each reply, each call that native code makes to
 * the Dart side, what the printer printed and the activities that the app started. Lines on
 * "appareil" stand for what the device does by itself: "appareil appel {"etat": 2}" sets the
 * call's state, "appareil diffusion {"action": …, "fuseau": …}" sends a system broadcast.
 */
package demarrage

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone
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
      while (true) {
        val intent = shadowOf(hote.app).nextStartedActivity ?: break
        println("[activité] ${intent.action} ${intent.data ?: ""} ${intent.`package` ?: ""}".trimEnd())
      }
    }
    // Fin de l'entrée : les réponses différées (USSD) arrivent quand leur heure vient.
    shadowOf(Looper.getMainLooper()).runToEndOfTasks()
  }

  /** Ce que l'appareil fait de lui-même : l'état d'un appel, une diffusion du système (heure, fuseau). */
  private fun appareil(hote: Hote, evenement: String, args: Map<*, *>) {
    when (evenement) {
      "appel" -> shadowOf(hote.app.getSystemService(TelephonyManager::class.java)).setCallState(args["etat"] as Int)
      "diffusion" -> {
        (args["fuseau"] as? String)?.let { TimeZone.setDefault(TimeZone.getTimeZone(it)) }
        hote.app.sendBroadcast(Intent(args["action"] as String))
      }
      else -> println("?? appareil : appel {\"etat\": n} ou diffusion {\"action\": …, \"fuseau\": …}")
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
