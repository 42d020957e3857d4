/*
 * Answers the assistance channel. For appeler it reads numero, treating a missing or non-text
 * value as empty, and returns vide when the number is blank. Otherwise it starts ServiceAppel to
 * watch for the hang-up, opens a tel: URI (3600 becomes tel:3600) and replies ok.
 */
package welbetro.losthelven.sgl60

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import io.flutter.plugin.common.MethodChannel

/**
 * Appel à l'assistance ; ServiceAppel signale le raccrochage.
 */
internal object Assistance {

  fun gerer(a: Activity, methode: String, args: Map<*, *>, res: MethodChannel.Result) {
    when (methode) {
      "appeler" -> res.success(appeler(a, args["numero"] as? String ?: ""))
      else -> res.notImplemented()
    }
  }

  private fun appeler(a: Activity, numero: String): String {
    if (numero.isBlank()) return "vide"
    a.startService(Intent(a, ServiceAppel::class.java))
    // Sans CALL_PHONE, le composeur s'ouvre avec le numéro et l'utilisateur confirme.
    val action = if (a.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
      Intent.ACTION_CALL else Intent.ACTION_DIAL
    a.startActivity(Intent(action, Uri.fromParts("tel", numero, null)))
    return "ok"
  }
}
