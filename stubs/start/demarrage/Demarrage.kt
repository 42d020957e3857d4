/*
 * The start: it launches the app through Hote, then reads Dart-side calls from standard input,
 * "canal méthode {json}" one a line, and prints each reply, each call that native code makes to
 * the Dart side, what the printer printed and the activities that the app started.
 */
package demarrage

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Demarrage {

  @Test
  fun demarrer() {
    val hote = Hote()
    hote.surDart = { println("<- $it") }
    hote.lancer()
    println("prêt : une ligne « canal méthode {json} » par appel")
    var imprimes = 0
    generateSequence(::readLine).map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { ligne ->
      println("> $ligne")
      val mots = ligne.split(Regex("\\s+"), 3)
      try {
        hote.appeler(mots[0], mots.getOrElse(1) { "" }, depuisJson(mots.getOrElse(2) { "" })) { println(it) }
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
