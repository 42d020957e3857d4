/*
 * The start's host part, standing in for the device and the Dart side. It launches MainActivity
 * under Robolectric with the stand-ins in place (the reader and printer services bound, one paired
 * Bluetooth printer, the AndroidKeyStore provider, the manifest's permissions granted), makes
 * Dart-side calls on the channels, runs the services that the app starts, and records what native
 * code invokes on the Dart side.
 */
package demarrage

import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.calmefen.androidqapi.api.Utils.PrinterServiceUtil
import com.calmefen.androidqapi.api.Utils.SamServiceUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice
import welbetro.losthelven.sgl60.MainActivity
import java.io.File
import java.security.Security
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** La réponse à un appel du côté Dart : une valeur, une erreur, ou « non implémenté ». */
class Reponse {
  var recue = false
  var valeur: Any? = null
  var erreur: String? = null
  var message: String? = null
  var nonImplemente = false

  override fun toString() = when {
    !recue -> "(pas de réponse)"
    nonImplemente -> "?? non implémenté"
    erreur != null -> "!! $erreur : $message"
    else -> "-> ${json(valeur)}"
  }
}

class Hote {
  val app: Application = RuntimeEnvironment.getApplication()
  val lecteur = LecteurSam()
  val imprimante = Imprimante()
  val imprimanteBluetooth: BluetoothDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
  /** Les appels du natif vers le Dart : « canal méthode json ». */
  val versDart = CopyOnWriteArrayList<String>()
  var surDart: (String) -> Unit = {}
  lateinit var controleur: ActivityController<MainActivity>
  val activite: MainActivity get() = controleur.get()
  private var reel = System.nanoTime()

  /** Les services de l'appareil, l'imprimante Bluetooth appairée, le magasin de clés, les permissions, le compteur de démarrages. */
  fun installer() {
    val compteur = File(System.getProperty("java.io.tmpdir"), "sgl60-demarrages")
    val demarrages = (compteur.takeIf { it.exists() }?.readText()?.toIntOrNull() ?: 0) + 1
    compteur.writeText("$demarrages")
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, demarrages)
    Security.addProvider(MagasinCles())
    val sa = shadowOf(app)
    sa.grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
      .requestedPermissions!!)
    sa.setComponentNameAndServiceForBindServiceForIntent(SamServiceUtil.getPrintIntent(),
      ComponentName("com.sr.ccreader", "LecteurSam"), lecteur)
    sa.setComponentNameAndServiceForBindServiceForIntent(PrinterServiceUtil.getPrintIntent(),
      ComponentName("com.sr.printer", "Imprimante"), imprimante)
    shadowOf(imprimanteBluetooth).setName("Imprimante")
    BluetoothAdapter.getDefaultAdapter()?.let {
      shadowOf(it).setEnabled(true)
      shadowOf(it).setBondedDevices(setOf(imprimanteBluetooth))
    }
  }

  fun lancer(): MainActivity {
    installer()
    controleur = Robolectric.buildActivity(MainActivity::class.java).setup()
    activite.flutterEngine.dartExecutor.binaryMessenger.setDartSide { canal, methode, args ->
      val ligne = "$canal $methode ${json(args)}"
      versDart += ligne
      surDart(ligne)
    }
    attendre()
    return activite
  }

  /** Un appel du côté Dart ; surReponse reçoit la réponse, tout de suite ou plus tard. */
  fun appeler(canal: String, methode: String, args: Any? = null, surReponse: (Reponse) -> Unit = {}): Reponse {
    val r = Reponse()
    rattraper()
    activite.flutterEngine.dartExecutor.binaryMessenger.send(canal, MethodCall(methode, args),
      object : MethodChannel.Result {
        override fun success(result: Any?) = fin { r.valeur = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
          fin { r.erreur = errorCode; r.message = errorMessage }
        override fun notImplemented() = fin { r.nonImplemente = true }
        private fun fin(remplir: () -> Unit) {
          remplir()
          r.recue = true
          surReponse(r)
        }
      })
    attendre()
    return r
  }

  /** Attend, deux secondes au plus, que la condition soit vraie. */
  fun attendreQue(condition: () -> Boolean): Boolean {
    repeat(20) {
      if (condition()) return true
      attendre()
    }
    return condition()
  }

  /** Laisse tourner la boucle principale et les fils de fond, et démarre les services que l'app lance. */
  fun attendre() {
    repeat(5) {
      rattraper()
      while (true) {
        val intent = shadowOf(app).nextStartedService ?: break
        // Les liaisons aux services de l'appareil passent aussi par là, sans composant.
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(intent.component?.className ?: continue) as Class<Service>
        Robolectric.buildService(classe, intent).create().startCommand(0, 1)
      }
      Thread.sleep(20)
    }
  }

  /** L'horloge de l'appareil avance du temps réel écoulé ; la boucle principale fait ce qui arrive à échéance. */
  private fun rattraper() {
    val maintenant = System.nanoTime()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(maintenant - reel))
    reel = maintenant
  }
}

fun json(v: Any?): String = when (val w = JSONObject.wrap(v)) {
  is String -> JSONObject.quote(w)
  else -> w.toString()
}

fun depuisJson(texte: String): Any? = if (texte.isBlank()) null else natif(JSONTokener(texte).nextValue())

/** Des octets en hexadécimal, « 1B 40 » ; et l'inverse, « 1B40 » ou « 1B 40 ». */
fun hex(octets: ByteArray?): String = octets?.joinToString(" ") { "%02X".format(it) } ?: "null"

fun octets(hex: String): ByteArray = hex.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

// {"octets": "1B40"} arrive en byte[], comme un Uint8List du côté Dart.
private fun natif(v: Any?): Any? = when (v) {
  is JSONObject -> if (v.length() == 1 && v.has("octets")) octets(v.getString("octets"))
                   else v.keys().asSequence().associateWith { natif(v.get(it)) }
  is JSONArray -> (0 until v.length()).map { natif(v.get(it)) }
  JSONObject.NULL -> null
  else -> v
}
