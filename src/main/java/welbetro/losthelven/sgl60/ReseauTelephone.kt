/*
 * Exposes phone and network controls to the Flutter side over one method channel. Each incoming
 * call is routed to a private handler that reads system managers or starts a settings, dialer or
 * call intent, then replies on the channel. Status is gathered into one map, settings screens are
 * opened with fallbacks, and USSD requests are answered asynchronously through the main-thread
 * handler. Pinned lock-task mode makes both settings opening and calling return "kiosque" without
 * starting anything.
 */
package welbetro.losthelven.sgl60

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Contrôle téléphone / réseau (pont natif : canal `sgl/reseau`).
 *
 * [ouvrirPanneau] : ouvre le panneau ou l'écran système de la catégorie demandée.
 *
 * [etat] : relevé de l'état réseau, téléphonie et SIM.
 *
 * [ussd] / [appeler] : lancement d'un code USSD ou d'un appel (les permissions
 * CALL_PHONE / READ_PHONE_STATE ne sont pas demandées ici).
 */
class ReseauTelephone(private val activity: Activity, messenger: BinaryMessenger) {

  /**
   * The channel name and the method names below must match the Dart side exactly, or calls end in
   * notImplemented.
   */
  private val channel = MethodChannel(messenger, "sgl/reseau")
  /**
   * Main-looper handler that receives the USSD callbacks and the timeout, so the shared "fini"
   * flag is only touched on one thread.
   */
  private val main = Handler(Looper.getMainLooper())

  init {
    // Missing arguments get defaults: "internet" for the panel type, an empty number, and subId -1
    // meaning no specific SIM. "ussd" replies by itself, possibly later, so it is handed the
    // result object instead of returning a value.
    channel.setMethodCallHandler { call, result ->
      try {
        when (call.method) {
          "panneau" -> result.success(ouvrirPanneau(call.argument<String>("type") ?: "internet"))
          "etat" -> result.success(etat())
          "appeler" -> result.success(
              appeler(call.argument<String>("numero") ?: "", call.argument<Int>("subId") ?: -1))
          "ussd" -> ussd(call.argument<String>("code") ?: "",
                         call.argument<Int>("subId") ?: -1, result)
          else -> result.notImplemented()
        }
      } catch (e: SecurityException) {
        // SecurityException is caught before Exception because it is a subclass; reversing the
        // order would report permission failures as "ERREUR".
        result.error("PERMISSION", e.message, null)
      } catch (e: Exception) {
        result.error("ERREUR", e.message, null)
      }
    }
  }

  private fun aPermission(p: String) =
    activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

  /** Vrai quand l'activité est en mode LockTask épinglé.
   * Toute erreur → faux. */
  private fun enKiosque(): Boolean = try {
    val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Only the pinned state counts; LOCK_TASK_MODE_LOCKED or NONE returns false.
    am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_PINNED
  } catch (e: Exception) { false }

  private fun etat(): Map<String, Any?> {
    val wm = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    val net = cm.activeNetwork
    val caps = cm.getNetworkCapabilities(net)
    // Order matters: a network carrying both Wi-Fi and cellular transports is reported as "wifi".
    val type = when {
      caps == null -> "aucun"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
      else -> "autre"
    }
    // VALIDATED means the system confirmed real internet access; with no active network this stays
    // false.
    val internetOk = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false

    @Suppress("DEPRECATION")
    val ssid = try {
      // The SSID comes quoted, e.g. "\"MaBox\"" becomes MaBox; the "<unknown ssid>" placeholder
      // (e.g. without location permission) becomes null.
      wm.connectionInfo?.ssid?.takeIf { it != "<unknown ssid>" }?.trim('"')
    } catch (e: Exception) { null }

    // Niveau de signal cellulaire global.
    val signal = try {
      // Level runs 0 to 4; below API 28 the key is null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) tm.signalStrength?.level else null   // 0..4
    } catch (e: Exception) { null }

    // Données mobiles activées (réglage système) + mode avion.
    val donneesOn = try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.isDataEnabled else null
    } catch (e: Exception) { null }
    // Default 0 means an absent setting reads as airplane mode off.
    val avionOn = Settings.Global.getInt(activity.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1

    // SIM installées + laquelle sert aux données.
    val sims = mutableListOf<Map<String, Any?>>()
    // On failure -1 matches no subscription, so no SIM is flagged for data.
    val donneesSub = try { SubscriptionManager.getDefaultDataSubscriptionId() } catch (e: Exception) { -1 }
    // Without READ_PHONE_STATE the SIM list stays empty rather than failing the whole status.
    if (aPermission(Manifest.permission.READ_PHONE_STATE)) {
      try {
        val sm = activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        for (info in (sm.activeSubscriptionInfoList ?: emptyList())) {
          sims.add(mapOf(
            "subId" to info.subscriptionId,
            "slot" to info.simSlotIndex,
            "operateur" to (info.carrierName?.toString() ?: info.displayName?.toString() ?: "SIM ${info.simSlotIndex + 1}"),
            "donnees" to (info.subscriptionId == donneesSub),
          ))
        }
      } catch (e: Exception) { /* liste laissée en l'état */ }
    }

    // Nullable entries (nomWifi, donneesActives, signal) mean the value was unavailable on this
    // device or API level.
    return mapOf(
      "android" to Build.VERSION.SDK_INT,
      "wifiActif" to wm.isWifiEnabled,
      "nomWifi" to ssid,
      "donneesActives" to donneesOn,
      "typeConnexion" to type,
      "internetOk" to internetOk,
      "operateur" to tm.networkOperatorName,
      "signal" to signal,
      "modeAvion" to avionOn,
      "sims" to sims,
      "panneaux" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q),      // panneau inline = Android 10+
      "ussdDansApp" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O),   // USSD in-app = Android 8+
      "kiosque" to enKiosque(),
    )
  }

  /** Ouvre le panneau système de la catégorie, avec repli sur un écran de
   * réglages puis sur l'écran des réglages généraux.
   * Renvoie le mode effectif [panneau|ecran|aucun|kiosque]. */
  private fun ouvrirPanneau(type: String): String {
    // En mode kiosque, aucun écran système n'est ouvert.
    if (enKiosque()) return "kiosque"
    // Inline Settings.Panel actions exist only from API 29.
    val panel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    // (action principale, vrai si c'est un panneau)
    val (principale, estPanneau) = when (type) {
      "internet" -> if (panel) Settings.Panel.ACTION_INTERNET_CONNECTIVITY to true else Settings.ACTION_WIRELESS_SETTINGS to false
      "wifi" -> if (panel) Settings.Panel.ACTION_WIFI to true else Settings.ACTION_WIFI_SETTINGS to false
      "donnees" -> Settings.ACTION_DATA_ROAMING_SETTINGS to false
      "bluetooth" -> BluetoothAdapter.ACTION_REQUEST_ENABLE to true
      "volume" -> if (panel) Settings.Panel.ACTION_VOLUME to true else Settings.ACTION_SOUND_SETTINGS to false
      "avion" -> Settings.ACTION_AIRPLANE_MODE_SETTINGS to false
      "localisation" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS to false
      // Android 13+ : écran unifié de gestion des SIM.
      "sim" -> (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Settings.ACTION_MANAGE_ALL_SIM_PROFILES_SETTINGS
                else Settings.ACTION_DATA_ROAMING_SETTINGS) to false
      else -> Settings.ACTION_WIRELESS_SETTINGS to false
    }
    // Essaie l'action principale, puis l'écran de repli, puis les réglages généraux.
    for (action in listOf(
      principale,
      if (type == "bluetooth") Settings.ACTION_BLUETOOTH_SETTINGS else Settings.ACTION_WIRELESS_SETTINGS,
      Settings.ACTION_SETTINGS)) {
      // A failed start, such as no activity handling the intent, is swallowed and the next action
      // is tried. Example: "wifi" on API 28 tries WIFI_SETTINGS, then WIRELESS_SETTINGS, then
      // SETTINGS.
      try {
        activity.startActivity(Intent(action))
        // "panneau" only when the first action succeeded and is panel-like; any fallback reports
        // "ecran".
        return if (action == principale && estPanneau) "panneau" else "ecran"
      } catch (e: Exception) { }
    }
    // Reached only when all three intents failed to start.
    return "aucun"
  }

  /** Envoie un code USSD. Réponse lue dans l'app à partir d'Android 8 ;
   * avant, repli sur la composition via [appeler]. */
  private fun ussd(code: String, subId: Int, result: MethodChannel.Result) {
    // Checked before anything else; the error is sent directly instead of thrown, and nothing else
    // replies afterwards.
    if (!aPermission(Manifest.permission.CALL_PHONE)) {
      result.error("PERMISSION", "CALL_PHONE", null); return
    }
    // Below API 26 there is no in-app USSD, so the code is dialed like a number. "erreur" then
    // holds appeler's status, e.g. "vide" or "kiosque", or "ok" on success.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // Repli : composition du code par le système.
      val r = appeler(code, subId)
      result.success(mapOf("ok" to (r == "ok"), "reponse" to null,
        "systeme" to (r == "ok"), "erreur" to r)); return
    }
    // subId -1 keeps the default subscription's manager.
    val tm = (activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
      .let { if (subId >= 0) it.createForSubscriptionId(subId) else it }
    // Une seule réponse est renvoyée ; délai de 40 s si aucun rappel n'arrive.
    var fini = false
    // Whichever comes first, the callback or the timeout, sets fini and answers; later calls are
    // ignored, so the result is answered at most once.
    val repondre = { m: Map<String, Any?> -> main.post { if (!fini) { fini = true; result.success(m) } } }
    // The timeout is never cancelled; after a real response it runs but does nothing because fini
    // is already set.
    main.postDelayed({ repondre(mapOf("ok" to false, "reponse" to null, "erreur" to "delai")) }, 40_000L)
    // Callbacks are delivered on the main handler, keeping them ordered with the timeout post.
    tm.sendUssdRequest(code, object : TelephonyManager.UssdResponseCallback() {
      override fun onReceiveUssdResponse(t: TelephonyManager, req: String, rep: CharSequence) {
        repondre(mapOf("ok" to true, "reponse" to rep.toString()))
      }
      override fun onReceiveUssdResponseFailed(t: TelephonyManager, req: String, code: Int) {
        // The system failure code is appended, e.g. code -1 gives "echec_-1".
        repondre(mapOf("ok" to false, "reponse" to null, "erreur" to "echec_$code"))
      }
    }, main)
  }

  /** Lance un appel (ou ouvre le composeur sans CALL_PHONE), routé vers la
   * SIM choisie quand son compte d'appel est trouvé. */
  private fun appeler(numero: String, subId: Int): String {
    // A blank number is rejected before the kiosk check, so it reports "vide" even in lock-task
    // mode.
    if (numero.isBlank()) return "vide"
    // En mode kiosque, pas de composition.
    if (enKiosque()) return "kiosque"
    val uri = android.net.Uri.fromParts("tel", numero, null)
    // Without CALL_PHONE only the dialer opens with the number filled in, and the user must
    // confirm.
    val action = if (aPermission(Manifest.permission.CALL_PHONE)) Intent.ACTION_CALL else Intent.ACTION_DIAL
    val intent = Intent(action, uri)
    // Routing to a SIM needs both a real subId and READ_PHONE_STATE; otherwise the system picks
    // the account.
    if (subId >= 0 && aPermission(Manifest.permission.READ_PHONE_STATE)) {
      compteTelephone(subId)?.let { intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it) }
    }
    // A failure here propagates to the channel handler and is reported as "ERREUR" or
    // "PERMISSION".
    activity.startActivity(intent)
    return "ok"
  }

  /** Compte d'appel correspondant à une subscription (pour router l'appel).
   * Avant l'API 30, la correspondance se fait sur l'identifiant du compte. */
  private fun compteTelephone(subId: Int): PhoneAccountHandle? = try {
    val tel = activity.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
    val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val sm = activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
    // The first account in list order that matches wins. From API 30 the match is an exact
    // subscription lookup; before that, the account id must equal the decimal subId or contain the
    // SIM's serial number. Any exception yields null, and the call is then placed without an
    // account extra.
    val serie = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) null else sm.getActiveSubscriptionInfo(subId)?.iccId
    tel.callCapablePhoneAccounts.firstOrNull { h ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) tm.getSubscriptionId(h) == subId
      else h.id == subId.toString() || (!serie.isNullOrEmpty() && h.id.contains(serie))
    }
  } catch (e: Exception) { null }
}
