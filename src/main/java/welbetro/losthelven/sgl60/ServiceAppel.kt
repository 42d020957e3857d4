package welbetro.losthelven.sgl60

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

/**
 * Suit l'état de l'appel lancé par Assistance : quand un appel décroché revient au repos, il
 * appelle surRaccrocher et s'arrête.
 */
class ServiceAppel : Service() {

  companion object {
    /** Fixé par MainActivity : prévient le Dart du raccrochage. */
    var surRaccrocher: (() -> Unit)? = null
  }

  private var decroche = false

  @Suppress("DEPRECATION")
  private val ecouteur = object : PhoneStateListener() {
    override fun onCallStateChanged(etat: Int, numero: String?) {
      when (etat) {
        TelephonyManager.CALL_STATE_OFFHOOK -> decroche = true
        TelephonyManager.CALL_STATE_IDLE -> if (decroche) {
          decroche = false
          surRaccrocher?.invoke()
          stopSelf()
        }
      }
    }
  }

  private fun telephonie() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

  @Suppress("DEPRECATION")
  override fun onCreate() {
    super.onCreate()
    telephonie().listen(ecouteur, PhoneStateListener.LISTEN_CALL_STATE)
  }

  @Suppress("DEPRECATION")
  override fun onDestroy() {
    telephonie().listen(ecouteur, PhoneStateListener.LISTEN_NONE)
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
