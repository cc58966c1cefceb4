package us.jalrelin.app

import android.util.Log

import io.reactivex.rxjava3.functions.Consumer

import nexus.core.NCPCore

/**
 * The server ended this session. When no account is left, the reason is stored for the start
 * screen and the app's own state is cleared; MainActivity, when shown, restarts itself.
 */
internal class SessionUnauthorizedHandler(private val controller: MainController) : Consumer<String> {
  override fun accept(accountId: String) {
    if (NCPCore.accounts().isEmpty()) {
      Prefs.setStringPref(Prefs.KEY_LOGOUT_REASON, LogoutReason.SESSION_REMOVED.name)
      MainApplication.runOnUIThread { controller.logout(null) }
    }
  }
}

internal object SessionUnauthorizedErrorHandler : Consumer<Throwable> {
  override fun accept(throwable: Throwable) {
    Log.e("MainController", "sessionUnauthorizedEvent: ", throwable)
  }
}
