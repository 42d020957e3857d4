/*
 * Stand-in for the system's installer session: a shadow of PackageInstaller.Session (Robolectric's
 * own, plus this), registered in robolectric.properties. It keeps the bytes written through
 * openWrite and, on commit, answers the status receiver as Android does, from those bytes: an APK
 * of the session's package waits for the user's confirmation (STATUS_PENDING_USER_ACTION, with
 * the confirmation in EXTRA_INTENT); anything else is refused (STATUS_FAILURE_INVALID).
 */
package demarrage

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

@Implements(PackageInstaller.Session::class)
class SessionInstallation : ShadowPackageInstaller.ShadowSession() {
  private val ecrit = ByteArrayOutputStream()

  @Implementation
  override fun openWrite(nom: String, debut: Long, longueur: Long): OutputStream = ecrit

  @Implementation
  override fun commit(retour: IntentSender) {
    val app = RuntimeEnvironment.getApplication()
    val id = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId")
      .apply { isAccessible = true }.getInt(this)
    val attendu = app.packageManager.packageInstaller.getSessionInfo(id)?.appPackageName
    val apk = File.createTempFile("session", ".apk").apply { writeBytes(ecrit.toByteArray()) }
    val paquet = app.packageManager.getPackageArchiveInfo(apk.path, 0)?.packageName
    apk.delete()
    val statut = if (paquet != null && (attendu == null || paquet == attendu)) {
      Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
    } else {
      Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE,
          if (paquet == null) "archive illisible" else "paquet $paquet au lieu de $attendu")
    }
    retour.sendIntent(app, 0, statut, null, null)
  }
}
