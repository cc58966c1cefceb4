package us.jalrelin.app

import java.util.ArrayList
import java.util.HashMap

import nexus.chat.ChatKit
import nexus.chat.models.ChannelObject
import nexus.chat.models.MessageObject

import us.jalrelin.app.app.AppNotificationManager

/**
 * Turns chat events into notifications: unread messages are queued for posting, and a chat read
 * elsewhere has its notification removed.
 */
internal class ChatDelegateImpl(private val controller: MainController) : ChatKit.ChatDelegate {
  override fun channelReadMessages(channelObject: ChannelObject) {
    channelObject.channelId?.let { AppNotificationManager.getInstance().cancelNotification(it) }
  }

  override fun pushUnReadChannels(channels: HashMap<ChannelObject, ArrayList<MessageObject>>) {
    controller.notifyQueue(channels)
  }
}
