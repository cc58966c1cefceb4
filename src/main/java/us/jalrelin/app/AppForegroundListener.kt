package us.jalrelin.app

import us.jalrelin.app.app.AppForeground

/**
 * Tracks whether the app is shown. For the timed auto-lock modes the moment the app was left is
 * stored, and MainController.isLockTime measures the timeout from it.
 */
internal class AppForegroundListener : AppForeground.Listener {
  override fun onBecameForeground() {
    MainController.appInBackground = false
  }

  override fun onBecameBackground() {
    MainController.appInBackground = true
    if (MainController.isLockEnabled && Prefs.getStringPref(Prefs.KEY_AUTO_LOCK, Prefs.LOCK_AT_ONCE) != Prefs.LOCK_AT_ONCE) {
      Prefs.setLongPref(Prefs.KEY_AUTO_LOCK_TIME, System.currentTimeMillis())
    }
  }
}
