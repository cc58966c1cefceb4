/*
 * Rx consumer that rebuilds the app's shortcuts on the UI thread for every channel notification,
 * ignoring the notification's type and content.
 */
package us.jalrelin.app

import io.reactivex.rxjava3.functions.Consumer

import nexus.chat.models.ChannelObject
import nexus.core.util.NotifyObject

import us.jalrelin.app.app.ShortcutManager

internal object ShortcutUpdateConsumer : Consumer<NotifyObject<ChannelObject>> {
  override fun accept(notifyObject: NotifyObject<ChannelObject>) {
    MainApplication.runOnUIThread { ShortcutManager.createOrUpdateShortCuts(MainApplication.getInstance()) }
  }
}
