/*
 * Starts the app through Hote under Robolectric and calls its sgl channels and the Bluetooth
 * plugin's channel. The tests cover kiosk protection and state, printing, the assistance call and
 * its hang-up, the install confirmation and the sharing provider. demarre() returns the next
 * activity the application started, so checks read the intent that the code under test produced.
 */
package welbetro.losthelven.sgl60

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.net.Uri
import android.telephony.TelephonyManager
import demarrage.Hote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val hote = Hote()

  private fun demarre() = shadowOf(hote.app).nextStartedActivity

  @Test
  fun leDemarrageEnregistreLesCanauxProtegeLeKiosqueEtAttacheLePlugin() {
    val admin = ComponentName(hote.app, AdminAppareil::class.java)
    val dpm = hote.app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    // With the app as device owner, startup must leave exactly its own package among the LockTask
    // packages, which is what Kiosque.proteger adds.
    shadowOf(dpm).setDeviceOwner(admin)
    hote.lancer()
    assertEquals(listOf(hote.app.packageName), dpm.getLockTaskPackages(admin).toList())
    // One method per channel shows that each channel has a handler; the test only requires a reply
    // without error or notImplemented.
    for ((canal, methode) in listOf("sgl/cle_pos" to "clePublique", "sgl/imprimante" to "logo",
        "sgl/horloge" to "mono", "sgl/kiosque" to "etat", "sgl/partage" to "dossier", "sgl/assistance" to "appeler",
        "sgl/retour" to "son", "sgl/reseau" to "etat", "sgl/maj" to "dossier", "bluetooth_printer_connect" to "isOn")) {
      val r = hote.appeler(canal, methode)
      assertTrue("$canal $r", r.recue && !r.nonImplemente && r.erreur == null)
    }
  }

  @Test
  fun kiosqueEtatActiverDesactiver() {
    hote.lancer()
    fun etat() = hote.appeler("sgl/kiosque", "etat").valeur
    assertEquals(mapOf("deviceOwner" to false, "mode" to "aucun"), etat())
    hote.appeler("sgl/kiosque", "activer")
    // Without device owner, startLockTask gives LOCK_TASK_MODE_PINNED, which Kiosque.mode maps to
    // epingle.
    assertEquals(mapOf("deviceOwner" to false, "mode" to "epingle"), etat())
    hote.appeler("sgl/kiosque", "desactiver")
    assertEquals(mapOf("deviceOwner" to false, "mode" to "aucun"), etat())
  }

  @Test
  fun imprimanteTexteEtLogo() {
    // The 6x3 PNG stored as the app file logo is expected to be what logo prints, recorded as
    // image 6x3.
    hote.app.openFileOutput("logo", 0).use { Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    hote.lancer()
    hote.appeler("sgl/imprimante", "texte", mapOf("type" to "center", "texte" to "Merci"))
    hote.appeler("sgl/imprimante", "logo")
    // center differs from normal only in the fourth number, 1 where normal gives 3.
    assertEquals(listOf("texte \"Merci\" 24 2 5 1 true false", "image 6x3"), hote.imprimante.imprime)
  }

  @Test
  fun assistanceAppelleEtSignaleLeRaccrochage() {
    hote.lancer()
    // A blank number gets vide before anything starts; 3600 must give ACTION_CALL, so CALL_PHONE
    // counts as granted here.
    assertEquals("vide", hote.appeler("sgl/assistance", "appeler", mapOf("numero" to " ")).valeur)
    assertEquals("ok", hote.appeler("sgl/assistance", "appeler", mapOf("numero" to "3600")).valeur)
    val appel = demarre()
    assertEquals(Intent.ACTION_CALL to Uri.parse("tel:3600"), appel.action to appel.data)
    val tm = shadowOf(hote.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    // Going off hook and then idle makes ServiceAppel call surRaccrocher, which reaches Dart as
    // raccrocher with no argument.
    tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
    hote.attendre()
    assertEquals(listOf("sgl/assistance raccrocher null"), hote.versDart)
  }

  @Test
  fun methodeInconnueNonImplementee() {
    hote.lancer()
    for (canal in listOf("sgl/kiosque", "sgl/imprimante", "sgl/assistance")) {
      assertTrue(canal, hote.appeler(canal, "inconnue").nonImplemente)
    }
  }

  @Test
  fun statutInstallationAfficheLaConfirmation() {
    hote.lancer()
    val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
    // The broadcast carries MiseAJour.ACTION, which onReceive requires; the confirmation is
    // started from the receiver's context with FLAG_ACTIVITY_NEW_TASK added.
    hote.app.sendBroadcast(Intent(hote.app, StatutInstallation::class.java).setAction(MiseAJour.ACTION)
      .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
      .putExtra(Intent.EXTRA_INTENT, confirmation))
    hote.attendre()
    val lancee = demarre()
    assertEquals(confirmation.action, lancee.action)
    assertTrue(lancee.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun leFournisseurSertUnFichierDuDossierDePartage() {
    hote.lancer()
    File(Partage.dossier(hote.app), "recu 1.txt").writeText("Reçu n° 1")
    // Uri.encode turns the space into %20, and lastPathSegment decodes it back, so the provider
    // opens recu 1.txt in the sharing folder.
    val uri = Uri.parse("content://welbetro.losthelven.sgl60.partage/${Uri.encode("recu 1.txt")}")
    assertEquals("Reçu n° 1", hote.app.contentResolver.openInputStream(uri)!!.reader().readText())
  }
}
