/*
 * Serves the "retours" channel with a short tone, a vibration pattern or the app's notification
 * settings. `gerer` returns null when a call succeeds and throws for unknown method names. A
 * single `ToneGenerator` is created on first use and kept for later calls.
 */
package welbetro.losthelven.sgl60

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

/**
 * Petits retours sensoriels et réglages de notification.
 */
internal object Retour {

  /**
   * Created on the first sound and reused afterwards.
   */
  private var tonalite: ToneGenerator? = null

  /**
   * Point d'entrée du canal "retours". Lève si la méthode est inconnue.
   */
  fun gerer(ctx: Context, methode: String, args: Map<*, *>): Any? {
    when (methode) {
      "son" -> son(args["ok"] == true)
      "vibrer" -> {
        // Non-numeric entries are dropped; a missing or non-list motif falls back to [0, 80]: no
        // wait, then 80 ms of vibration.
        val motif = (args["motif"] as? List<*>)?.mapNotNull { (it as? Number)?.toLong() }
          ?: listOf(0L, 80L)
        vibrer(ctx, motif)
      }
      "reglagesNotifications" -> reglagesNotifications(ctx)
      else -> throw IllegalArgumentException("Méthode inconnue : $methode")
    }
    return null
  }

  private fun son(ok: Boolean) {
    // Volume 90 on a 0–100 scale, on the notification stream.
    val tg = tonalite ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90).also { tonalite = it }
    // Success plays the ACK tone for 200 ms, failure the NACK tone for 600 ms.
    tg.startTone(
      if (ok) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_NACK,
      if (ok) 200 else 600
    )
  }

  private fun vibrer(ctx: Context, motif: List<Long>) {
    // No vibrator service, or no vibrator hardware, ends the call silently.
    val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    } ?: return
    if (!vib.hasVibrator()) return
    // Durations in ms alternate wait and vibrate, so [0, 80, 100, 80] gives two 80 ms pulses 100
    // ms apart; -1 plays the pattern once.
    val effet = motif.toLongArray()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vib.vibrate(VibrationEffect.createWaveform(effet, -1))
    } else {
      @Suppress("DEPRECATION")
      vib.vibrate(effet, -1)
    }
  }

  private fun reglagesNotifications(ctx: Context) {
    // From O the app's own notification page opens; older versions fall back to the app details
    // page.
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
    } else {
      Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${ctx.packageName}")
      )
    }
    // NEW_TASK lets this start from a context that is not an Activity.
    ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }
}
