package welbetro.losthelven.sgl60

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Reçoit le statut des sessions d'installation de MiseAJour : affiche la confirmation que
 * l'installateur demande, et journalise les autres issues.
 */
class StatutInstallation : BroadcastReceiver() {

  override fun onReceive(c: Context, intent: Intent) {
    if (intent.action != MiseAJour.ACTION) return
    val statut = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      @Suppress("DEPRECATION")
      val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
      c.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } else {
      Log.i("StatutInstallation",
        "statut $statut : ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
    }
  }
}
