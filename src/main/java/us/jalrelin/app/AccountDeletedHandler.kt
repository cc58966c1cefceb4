package us.jalrelin.app

import android.util.Log

import io.reactivex.rxjava3.functions.Consumer

import nexus.core.NCPCore

/**
 * The account was deleted. When no account is left, the reason is stored for the start screen and
 * the app's own state is cleared; MainActivity, when shown, restarts itself.
 */
internal class AccountDeletedHandler(private val controller: MainController) : Consumer<String> {
  override fun accept(accountId: String) {
    if (NCPCore.accounts().isEmpty()) {
      Prefs.setStringPref(Prefs.KEY_LOGOUT_REASON, LogoutReason.ACCOUNT_DELETED.name)
      MainApplication.runOnUIThread { controller.logout(null) }
    }
  }
}

internal object AccountDeletedErrorHandler : Consumer<Throwable> {
  override fun accept(throwable: Throwable) {
    Log.e("MainController", "accountDeletedEvent: ", throwable)
  }
}
