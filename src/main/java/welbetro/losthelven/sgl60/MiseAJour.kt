/*
 * Serves a Flutter method channel that updates the app from a local APK file. `gerer` dispatches
 * on the method name to several jobs: checking or requesting the right to install unknown apps,
 * supplying a cache folder, hashing a file, describing an archive or the installed app, and
 * installing. The two describe calls return the same map shape (package, version code, version
 * name, SHA-256 of each signing certificate), so an archive and the installed app can be compared
 * before installing. Installation calls `Kiosque.avantInstallation` and then streams the APK into
 * a `PackageInstaller` session. The session reports its outcome by broadcast to
 * `StatutInstallation` with `ACTION`.
 */
package welbetro.losthelven.sgl60

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest

/**
 * Mise à jour de l'app depuis un fichier local.
 */
internal object MiseAJour {

  /**
   * Action set on the intent that the installer session sends its result to.
   */
  const val ACTION = "welbetro.losthelven.sgl60.MAJ_STATUT"

  /**
   * A missing or non-string "chemin" makes the cast throw rather than answer `res`.
   */
  fun gerer(activite: Activity, methode: String, args: Map<*, *>, res: MethodChannel.Result) {
    when (methode) {
      "peutInstaller" -> res.success(
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
          activite.packageManager.canRequestPackageInstalls()
      )
      "autoriser" -> {
        // Below Android O there is no per-app setting to open, matching "peutInstaller" reporting
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          activite.startActivity(Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activite.packageName}")
          ))
        }
        // Answers at once, without waiting for the user to leave settings, so the permission must
        // be checked again with "peutInstaller".
        res.success(null)
      }
      "dossier" -> {
        // `mkdirs` does nothing when the folder exists, so repeated calls return the same path.
        val dossier = File(activite.cacheDir, "maj").apply { mkdirs() }
        res.success(dossier.absolutePath)
      }
      "infoApk" -> {
        val info = infoArchive(activite, args["chemin"] as String)
        // An archive the package manager cannot parse yields null and is reported as error code
        // "apk".
        if (info == null) res.error("apk", "APK illisible", null) else res.success(decrire(info))
      }
      "infoInstallee" -> res.success(decrire(infoInstallee(activite)))
      "sha256" -> res.success(sha256(File(args["chemin"] as String)))
      "installer" -> {
        installer(activite, File(args["chemin"] as String))
        res.success(null)
      }
      else -> res.notImplemented()
    }
  }

  /**
   * Reads in 64 KiB chunks so the whole file is never held in memory, and returns 64 lowercase hex
   * characters.
   */
  private fun sha256(f: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    f.inputStream().use { ins ->
      val tampon = ByteArray(65536)
      while (true) {
        val n = ins.read(tampon)
        if (n < 0) break
        md.update(tampon, 0, n)
      }
    }
    return md.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * The flag must match the field `decrire` reads: signingInfo from P, signatures before.
   */
  private fun drapeaux(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

  // Fait pointer l'ApplicationInfo sur l'archive elle-même.
  private fun infoArchive(c: Context, chemin: String): PackageInfo? {
    val info = c.packageManager.getPackageArchiveInfo(chemin, drapeaux()) ?: return null
    // Points the ApplicationInfo at the file so resources or labels loaded through it come from
    // the archive itself.
    info.applicationInfo?.sourceDir = chemin
    info.applicationInfo?.publicSourceDir = chemin
    return info
  }

  private fun infoInstallee(c: Context): PackageInfo =
    c.packageManager.getPackageInfo(c.packageName, drapeaux())

  private fun decrire(p: PackageInfo): Map<String, Any?> {
    // Only the current signers are taken; no signing data gives an empty list.
    val certificats = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      p.signingInfo?.apkContentsSigners?.toList().orEmpty()
    } else {
      @Suppress("DEPRECATION") p.signatures?.toList().orEmpty()
    }
    // Widened to Long below P so the map value has one type on all versions.
    val codeVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode
    else @Suppress("DEPRECATION") p.versionCode.toLong()
    return mapOf(
      "paquet" to p.packageName,
      "versionCode" to codeVersion,
      "versionName" to p.versionName,
      "certificats" to certificats.map {
        // Each certificate is hashed separately; one signer gives a one-element list of one
        // 64-character string.
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
          .joinToString("") { b -> "%02x".format(b) }
      }
    )
  }

  private fun installer(c: Context, apk: File) {
    Kiosque.avantInstallation(c)
    val pi = c.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
      // Limits the session to this app's own package.
      setAppPackageName(c.packageName)
      // Demande une installation sans confirmation quand le système le permet.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The system may still ask for confirmation, which then shows up through the status
        // broadcast.
        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
      }
    }
    // The session id also serves as the PendingIntent request code, so each session gets its own
    // PendingIntent.
    val id = pi.createSession(params)
    pi.openSession(id).use { session ->
      try {
        session.openWrite("sgl.apk", 0, apk.length()).use { flux ->
          apk.inputStream().use { it.copyTo(flux) }
          // Flushes the written bytes to storage before the session is committed.
          session.fsync(flux)
        }
      } catch (e: Exception) {
        // Une copie manquée abandonne la session avant de remonter l'erreur.
        session.abandon()
        // The rethrow leaves `gerer` before `res.success`, so the channel call fails with this
        // exception.
        throw e
      }
      val retour = Intent(c, StatutInstallation::class.java).setAction(ACTION)
      // From S the PendingIntent must be mutable so the installer can add its status extras;
      // FLAG_UPDATE_CURRENT replaces extras on a reused one.
      val retourEnAttente = PendingIntent.getBroadcast(
        c, id, retour,
        PendingIntent.FLAG_UPDATE_CURRENT or
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      )
      // Returns at once; `res.success(null)` in `gerer` only means the session was committed, and
      // the outcome arrives later by broadcast.
      session.commit(retourEnAttente.intentSender)
    }
  }
}
