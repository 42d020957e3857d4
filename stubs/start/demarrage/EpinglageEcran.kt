/*
 * Stand-in for the system's lock task rule, which Robolectric's Activity lacks (its startLockTask
 * always locks): a shadow of Activity (Robolectric's own, plus this), registered in
 * robolectric.properties. As on a device, lock task for a package that no device owner permitted
 * is screen pinning (LOCK_TASK_MODE_PINNED).
 */
package demarrage

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

@Implements(Activity::class)
class EpinglageEcran : ShadowActivity() {

  @Implementation
  override fun startLockTask() {
    super.startLockTask()
    val app = RuntimeEnvironment.getApplication()
    if (!app.getSystemService(DevicePolicyManager::class.java)!!.isLockTaskPermitted(app.packageName)) {
      shadowOf(app.getSystemService(ActivityManager::class.java)!!).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED)
    }
  }
}
