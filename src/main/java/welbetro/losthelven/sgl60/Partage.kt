package welbetro.losthelven.sgl60

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * Partage d'un fichier sur WhatsApp, ou via la feuille de partage système.
 */
internal object Partage {

  /**
   * Order is preference: the first package is tried before the business one.
   */
  val WHATSAPP = listOf("com.whatsapp", "com.whatsapp.w4b")

  fun dossier(c: Context): File = File(c.cacheDir, "partage").apply { mkdirs() }

  fun gerer(a: Activity, methode: String, args: Map<*, *>, res: MethodChannel.Result) {
    when (methode) {
      "dossier" -> res.success(dossier(a).absolutePath)
      "whatsappInstalle" -> res.success(installes(a).isNotEmpty())
      "whatsapp" -> {
        val fichier = File(args["chemin"] as String)
        res.success(whatsapp(a, fichier, args["mime"] as String))
      }
      else -> res.notImplemented()
    }
  }

  /**
   * A missing package makes getPackageInfo throw, and any exception counts as not installed.
   */
  private fun installes(c: Context): List<String> =
    WHATSAPP.filter {
      try {
        c.packageManager.getPackageInfo(it, 0)
        true
      } catch (_: Exception) {
        false
      }
    }

  private fun whatsapp(a: Activity, f: File, mime: String): String {
    // Le nom du fichier est encodé dans l'URI du provider.
    val uri = Uri.parse("content://${a.packageName}.partage/${Uri.encode(f.name)}")

    val paquets = installes(a)
    // Runs before launching, so lock task mode does not block the target app.
    preparerKiosque(a, paquets)

    for (pkg in paquets) {
      try {
        a.startActivity(intent(mime, uri, pkg))
        // The first launch that does not throw wins.
        return if (pkg == "com.whatsapp") "whatsapp" else "whatsapp_business"
      } catch (_: Exception) {
        // Échec du lancement : on essaie le suivant.
      }
    }
    // Fallback when no package is installed or every launch failed.
    a.startActivity(Intent.createChooser(intent(mime, uri, null), "Voye fich la"))
    return "partage"
  }

  private fun intent(mime: String, uri: Uri, pkg: String?): Intent =
    Intent(Intent.ACTION_SEND).apply {
      type = mime
      putExtra(Intent.EXTRA_STREAM, uri)
      // Lets the receiving app read only this URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      if (pkg != null) setPackage(pkg)
    }

  /** Sous Device Owner : on autorise les paquets en plus. Sinon, sortie du pinning. */
  private fun preparerKiosque(a: Activity, pkgs: List<String>) {
    val am = a.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Nothing to do when the task is not locked.
    if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) return

    // With no package to allow, leaving pinning is the only option.
    if (Kiosque.estDeviceOwner(a) && pkgs.isNotEmpty()) {
      Kiosque.autoriserEnPlus(a, pkgs)
    } else {
      try {
        a.stopLockTask()
        // Set only after stopLockTask succeeds, so auRetour never re-pins something that was not
        // left.
        reprendreEpinglage = true
      } catch (_: Exception) {
      }
    }
  }

  // Vrai quand le pinning a été levé pour un partage et doit être rétabli au retour.
  var reprendreEpinglage = false

  /** Appelé au retour au premier plan : rétablit le kiosque si on l'avait sorti pour du partage. */
  fun auRetour(a: Activity) {
    if (!reprendreEpinglage) return
    // Cleared before retrying, so a failing startLockTask is not retried on every return.
    reprendreEpinglage = false
    try {
      a.startLockTask()
    } catch (_: Exception) {
    }
  }

  /** Supprime les fichiers de plus de 24 h dans le dossier de partage. */
  fun nettoyer(c: Context) {
    // 24 × 3,600,000 = 86,400,000 ms. An unreadable folder gives null and nothing is deleted.
    val limite = System.currentTimeMillis() - 24L * 3_600_000L
    dossier(c).listFiles()
      ?.filter { it.lastModified() < limite }
      ?.forEach { it.delete() }
  }
}
