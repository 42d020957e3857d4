package welbetro.losthelven.sgl60

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import io.flutter.plugin.common.MethodChannel

/** Administrateur de l'appareil : les paquets autorisés en LockTask sont fixés en son nom. */
class AdminAppareil : DeviceAdminReceiver()

/**
 * Mode kiosque (LockTask) : état, entrée, sortie, et paquets autorisés sous Device Owner.
 */
internal object Kiosque {

  /** Installateurs du système, dont la confirmation doit pouvoir s'afficher en LockTask. */
  private val INSTALLATEURS = listOf("com.android.packageinstaller", "com.google.android.packageinstaller")

  private fun politique(c: Context) =
    c.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

  private fun admin(c: Context) = ComponentName(c, AdminAppareil::class.java)

  fun estDeviceOwner(c: Context): Boolean = politique(c).isDeviceOwnerApp(c.packageName)

  /** Ajoute pkgs aux paquets autorisés en LockTask ; réservé au Device Owner. */
  fun autoriserEnPlus(c: Context, pkgs: List<String>) {
    val dpm = politique(c)
    val actuels = dpm.getLockTaskPackages(admin(c)).toList()
    dpm.setLockTaskPackages(admin(c), (actuels + pkgs).distinct().toTypedArray())
  }

  /** Sous Device Owner, l'app elle-même devient un paquet LockTask ; sinon rien. */
  fun proteger(c: Context) {
    if (estDeviceOwner(c)) autoriserEnPlus(c, listOf(c.packageName))
  }

  /** Sous Device Owner, la confirmation d'installation peut s'afficher en LockTask. */
  fun avantInstallation(c: Context) {
    if (estDeviceOwner(c)) autoriserEnPlus(c, INSTALLATEURS)
  }

  fun gerer(a: Activity, methode: String, args: Map<*, *>, res: MethodChannel.Result) {
    when (methode) {
      "etat" -> res.success(mapOf("deviceOwner" to estDeviceOwner(a), "mode" to mode(a)))
      "activer" -> {
        a.startLockTask()
        res.success(null)
      }
      "desactiver" -> {
        a.stopLockTask()
        res.success(null)
      }
      else -> res.notImplemented()
    }
  }

  private fun mode(c: Context): String =
    when ((c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).lockTaskModeState) {
      ActivityManager.LOCK_TASK_MODE_LOCKED -> "verrouille"
      ActivityManager.LOCK_TASK_MODE_PINNED -> "epingle"
      else -> "aucun"
    }
}
