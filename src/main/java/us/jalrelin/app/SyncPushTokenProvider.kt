package us.jalrelin.app

import us.jalrelin.app.utils.AndroidUtils

/**
 * Runs when the server asks for the push token again: the token is resent even if it was sent
 * before.
 */
internal object SyncPushTokenProvider : () -> Unit {
  override fun invoke() {
    MainApplication.runOnUIThread { AndroidUtils.checkFcmToken(true) }
  }
}
