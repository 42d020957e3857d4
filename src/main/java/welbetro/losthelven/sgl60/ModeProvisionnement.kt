/*
 * Handles the provisioning-mode request by returning RESULT_OK with the fully-managed-device extra
 * from onCreate, so nothing is ever displayed.
 */
package welbetro.losthelven.sgl60

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle

/** Activité de provisionnement géré : répond aussitôt avec le mode
 *  appareil entièrement géré. */
class ModeProvisionnement : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val r = Intent().apply {
            putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)
        }
        // The result is set before finish() so the caller receives it.
        setResult(RESULT_OK, r)
        finish()
    }
}
