/*
 * Stand-in for the operator's USSD service, which Robolectric's TelephonyManager lacks: a shadow
 * of TelephonyManager (Robolectric's own, plus sendUssdRequest), registered in
 * robolectric.properties. A well-formed code (begins with * or #, ends with #, only digits, * and
 * #) is answered with a reply made from the request; anything else fails with
 * USSD_RETURN_FAILURE. Either answer comes on the caller's handler.
 */
package demarrage

import android.os.Handler
import android.telephony.TelephonyManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTelephonyManager

@Implements(TelephonyManager::class)
class OperateurUssd : ShadowTelephonyManager() {
  @RealObject
  private lateinit var tm: TelephonyManager

  @Implementation
  protected fun sendUssdRequest(code: String, rappel: TelephonyManager.UssdResponseCallback, handler: Handler) {
    handler.post {
      if (code.matches(Regex("[*#][0-9*#]*#"))) rappel.onReceiveUssdResponse(tm, code, "Demande $code reçue")
      else rappel.onReceiveUssdResponseFailed(tm, code, TelephonyManager.USSD_RETURN_FAILURE)
    }
  }
}
