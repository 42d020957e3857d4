/*
 * Exercises the app's native channels through Hote under Robolectric. Each call names a channel
 * and a method, and the test checks the returned valeur or erreur, the activities started and the
 * messages sent to the Dart side. Where a test needs files or SIM subscriptions in place at
 * start-up, it sets them before hote.lancer(). The provisioning test builds its activity directly
 * and uses no channel. Shadows of system services stand in for the device, and the two tests that
 * change JVM-wide state, the default time zone and Build.VERSION.SDK_INT, put it back in finally.
 */
package welbetro.losthelven.sgl60

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.provider.Settings
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import demarrage.Hote
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.util.Base64
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CanauxTest {
  /**
   * JUnit makes a new instance per test method, so each test gets its own Hote.
   */
  private val hote = Hote()

  /**
   * Pops the oldest started-activity intent not yet read, or null if there is none; each call
   * consumes one, so a test reads them in the order its calls started them.
   */
  private fun demarre() = shadowOf(hote.app).nextStartedActivity

  private fun kiosqueEpingle() = hote.appeler("sgl/kiosque", "activer")

  @Test
  fun clePubliqueStableEtSignatureVerifiable() {
    hote.lancer()
    val cle = hote.appeler("sgl/cle_pos", "clePublique").valeur as String
    assertEquals(cle, hote.appeler("sgl/cle_pos", "clePublique").valeur)
    val publique = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(cle)))
    // A group order of 256 bits shows the key lies on a 256-bit elliptic curve.
    assertEquals(256, (publique as ECPublicKey).params.order.bitLength())
    // The text holds ç and €, so verification passes only if the app signs the same UTF-8 bytes
    // that the verifier below feeds in.
    val signature = hote.appeler("sgl/cle_pos", "signer", mapOf("message" to "Reçu 42 €")).valeur as String
    val verif = Signature.getInstance("SHA256withECDSA").apply {
      initVerify(publique)
      update("Reçu 42 €".toByteArray(Charsets.UTF_8))
    }
    assertTrue(verif.verify(Base64.getDecoder().decode(signature)))
    // Without a message argument, signer answers with error code "argument".
    assertEquals("argument", hote.appeler("sgl/cle_pos", "signer", emptyMap<String, Any>()).erreur)
  }

  @Test
  fun horlogeMonotoneEtChangementsDHeureEtDeFuseau() {
    val fuseau = TimeZone.getDefault()
    try {
      hote.lancer()
      assertEquals(setOf("mono_ms", "demarrages"), (hote.appeler("sgl/horloge", "mono").valeur as Map<*, *>).keys)
      hote.app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
      // Chooses a zone other than the current default, so the change is real whatever zone the
      // machine runs in.
      TimeZone.setDefault(TimeZone.getTimeZone(if (fuseau.id == "America/Cayenne") "Europe/Paris" else "America/Cayenne"))
      // Two identical timezone broadcasts are expected to give a single fuseau message below,
      // after one heure message.
      repeat(2) { hote.app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED)) }
      hote.attendre()
      assertEquals(listOf("sgl/horloge changePar \"heure\"", "sgl/horloge changePar \"fuseau\""), hote.versDart)
    } finally {
      TimeZone.setDefault(fuseau)
    }
  }

  @Test
  fun partageVersWhatsappOuLaFeuilleDePartage() {
    hote.lancer()
    fun installe() = hote.appeler("sgl/partage", "whatsappInstalle").valeur
    val dossier = hote.appeler("sgl/partage", "dossier").valeur as String
    val args = mapOf("chemin" to File(dossier, "reçu 1.pdf").path, "mime" to "application/pdf")
    // With no com.whatsapp package installed, whatsapp falls back to a chooser whose inner intent
    // names no package.
    assertEquals(false, installe())
    assertEquals("partage", hote.appeler("sgl/partage", "whatsapp", args).valeur)
    val choix = demarre()
    assertEquals(Intent.ACTION_CHOOSER, choix.action)
    assertEquals(null, choix.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.`package`)

    // Installing the package in the shadow package manager is enough to flip whatsappInstalle and
    // aim the send intent at it.
    shadowOf(hote.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
    assertEquals(true, installe())
    assertEquals("whatsapp", hote.appeler("sgl/partage", "whatsapp", args).valeur)
    val envoi = demarre()
    // The file name appears percent-encoded in the content URI: UTF-8 bytes for ç and %20 for the
    // space.
    assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp", Uri.parse("content://welbetro.losthelven.sgl60.partage/re%C3%A7u%201.pdf")),
      listOf(envoi.action, envoi.`package`, envoi.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)))
  }

  @Test
  fun leDemarrageNettoieLesFichiersDePlusDe24Heures() {
    val maintenant = System.currentTimeMillis()
    // 25 h back is 90,000,000 ms, past the 24 h limit of 86,400,000 ms, so this file must go,
    // while 23 h is 82,800,000 ms and must stay. Both files are written before lancer, since the
    // cleanup is checked at start.
    val vieux = File(Partage.dossier(hote.app), "vieux").apply { writeText("v"); setLastModified(maintenant - 25 * 3_600_000L) }
    val recent = File(Partage.dossier(hote.app), "recent").apply { writeText("r"); setLastModified(maintenant - 23 * 3_600_000L) }
    hote.lancer()
    assertEquals(false to true, vieux.exists() to recent.exists())
  }

  @Test
  fun unPartageQuiALeveLEpinglageReepingleAuRetour() {
    hote.lancer()
    kiosqueEpingle()
    // The share alone is expected to drop pinning, whatever the file path.
    hote.appeler("sgl/partage", "whatsapp", mapOf("chemin" to "/x.pdf", "mime" to "application/pdf"))
    fun mode() = hote.appeler("sgl/kiosque", "etat").valeur.let { (it as Map<*, *>)["mode"] }
    assertEquals("aucun", mode())
    // Pausing and resuming the activity stands for the user coming back from the share.
    hote.controleur.pause().resume()
    assertEquals("epingle", mode())
  }

  @Test
  fun retourSonVibrationEtReglages() {
    hote.lancer()
    fun retour(methode: String, args: Any? = null) = hote.appeler("sgl/retour", methode, args)
    retour("son", mapOf("ok" to false))
    // single() also requires that exactly one tone was played; ok = false gives the NACK tone for
    // 600 ms.
    val tonalite = ShadowToneGenerator.getPlayedTones().single()
    assertEquals(ToneGenerator.TONE_PROP_NACK to Duration.ofMillis(600), tonalite.type() to tonalite.duration())
    val vibreur = shadowOf(hote.app.getSystemService(Vibrator::class.java))
    // With no motif, the pattern is a 0 ms wait, then 80 ms of vibration.
    retour("vibrer")
    assertArrayEquals(longArrayOf(0, 80), vibreur.pattern)
    // Non-numeric entries are dropped: [0, 100, "x", 200] becomes [0, 100, 200].
    retour("vibrer", mapOf("motif" to listOf(0, 100, "x", 200)))
    assertArrayEquals(longArrayOf(0, 100, 200), vibreur.pattern)
    retour("reglagesNotifications")
    val reglages = demarre()
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to hote.app.packageName,
      reglages.action to reglages.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    assertEquals("retour", retour("inconnue").erreur)
  }

  @Test
  fun reseauEtatEtPanneaux() {
    val sm = hote.app.getSystemService(SubscriptionManager::class.java)
    // One active SIM, subscription 7 in slot 0, which is also the default data subscription, so
    // donnees reads true.
    shadowOf(sm).setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
      .setId(7).setSimSlotIndex(0).setCarrierName("Digicel").buildSubscriptionInfo())
    ShadowSubscriptionManager.setDefaultDataSubscriptionId(7)
    hote.lancer()
    fun etat() = hote.appeler("sgl/reseau", "etat").valeur as Map<*, *>
    assertEquals("mobile", etat()["typeConnexion"])
    assertEquals(listOf(mapOf("subId" to 7, "slot" to 0, "operateur" to "Digicel", "donnees" to true)), etat()["sims"])
    // Without READ_PHONE_STATE, sims is an empty list rather than an error.
    shadowOf(hote.app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
    assertEquals(emptyList<Any>(), etat()["sims"])

    assertEquals("panneau", hote.appeler("sgl/reseau", "panneau", mapOf("type" to "wifi")).valeur)
    assertEquals(Settings.Panel.ACTION_WIFI, demarre().action)
    // Once the kiosk is pinned, panneau answers "kiosque" instead of "panneau".
    kiosqueEpingle()
    assertEquals("kiosque", hote.appeler("sgl/reseau", "panneau", mapOf("type" to "wifi")).valeur)
  }

  @Test
  fun reseauAppelEtUssd() {
    hote.lancer()
    fun reseau(methode: String, args: Map<String, Any>) = hote.appeler("sgl/reseau", methode, args)
    assertEquals("vide", reseau("appeler", mapOf("numero" to "")).valeur)
    assertEquals("ok", reseau("appeler", mapOf("numero" to "3600")).valeur)
    assertEquals(Intent.ACTION_CALL, demarre().action)
    // Avant l'API 30, le compte d'appel de la SIM choisie est celui qui porte son numéro de série.
    val comptes = listOf("89594000000000000012", "89594000000000000027").map { PhoneAccountHandle(ComponentName(hote.app, "Sim"), it) }
    comptes.forEach { hote.app.getSystemService(TelecomManager::class.java)!!.registerPhoneAccount(
      PhoneAccount.builder(it, "SIM").setIsEnabled(true).build()) }
    shadowOf(hote.app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(comptes.mapIndexed { i, c ->
      ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(i + 1).setIccId(c.id).buildSubscriptionInfo() })
    val sdk = Build.VERSION.SDK_INT
    // Forces the pre-API-30 path (Q is 29). SDK_INT is a static field shared by the whole run,
    // hence the restore in finally.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
    try {
      // subId 2 is the second subscription built above (id i + 1), whose ICCID is that of
      // comptes[1], the handle expected below.
      reseau("appeler", mapOf("numero" to "3600", "subId" to 2))
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertEquals(comptes[1], demarre().getParcelableExtra<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
    // Without CALL_PHONE, appeler still answers ok but falls back to the dialer, while ussd
    // refuses with error "PERMISSION".
    shadowOf(hote.app).denyPermissions(Manifest.permission.CALL_PHONE)
    assertEquals("ok", reseau("appeler", mapOf("numero" to "3600")).valeur)
    assertEquals(Intent.ACTION_DIAL, demarre().action)
    assertEquals("PERMISSION", reseau("ussd", mapOf("code" to "*100#")).erreur)

    shadowOf(hote.app).grantPermissions(Manifest.permission.CALL_PHONE)
    assertEquals(true, (reseau("ussd", mapOf("code" to "*100#")).valeur as Map<*, *>)["ok"])
    // Unlike *100#, the bare 100 is expected to fail.
    assertEquals(mapOf("ok" to false, "reponse" to null, "erreur" to "echec_-1"), reseau("ussd", mapOf("code" to "100")).valeur)
  }

  @Test
  fun miseAJourDeLApplication() {
    hote.lancer()
    fun maj(methode: String, chemin: String? = null) =
      hote.appeler("sgl/maj", methode, chemin?.let { mapOf("chemin" to it) } ?: emptyMap<String, Any>())
    // Robolectric's package manager refuses unknown-source installs until
    // setCanRequestPackageInstalls(true).
    assertEquals(false, maj("peutInstaller").valeur)
    shadowOf(hote.app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, maj("peutInstaller").valeur)
    maj("autoriser")
    val autoriser = demarre()
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to Uri.parse("package:${hote.app.packageName}"),
      autoriser.action to autoriser.data)
    val apk = File(maj("dossier").valeur as String, "sgl.apk").apply { writeText("abc") }
    // The SHA-256 of the three bytes "abc", in lowercase hex.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", maj("sha256", apk.path).valeur)
    val installee = maj("infoInstallee").valeur as Map<*, *>
    // versionCode comes back as a Long, so the expected value is 1L, not 1.
    assertEquals(hote.app.packageName to 1L, installee["paquet"] to installee["versionCode"])
    // The three-byte file is no APK, so infoApk answers with error "apk".
    assertEquals("apk", maj("infoApk", apk.path).erreur)

    // A relative path, resolved against the working directory the tests run from.
    val signe = File("src/test/data/sgl.apk").path
    assertEquals(mapOf("paquet" to hote.app.packageName, "versionCode" to 2L, "versionName" to "1.1",
      "certificats" to listOf("0dfa5952d78356b58acc899470f57a673356b793754999b953bb61deb4bc6b8b")), maj("infoApk", signe).valeur)
    // A null erreur means installer accepted the file; the confirmation activity is checked only
    // after attendre().
    assertEquals(null, maj("installer", signe).erreur)
    hote.attendre()
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", demarre().action)
  }

  @Test
  fun modeProvisionnementAppareilEntierementGere() {
    // Built without Hote: setup() takes the activity through resume, and it must answer OK with
    // the fully managed mode and finish.
    val activite = Robolectric.buildActivity(ModeProvisionnement::class.java).setup().get()
    assertEquals(Activity.RESULT_OK, shadowOf(activite).resultCode)
    assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
      shadowOf(activite).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
    assertTrue(activite.isFinishing)
  }
}
