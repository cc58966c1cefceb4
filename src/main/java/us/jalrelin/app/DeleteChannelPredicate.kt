/*
 * Rx filter that passes only channel notifications of type Delete, so downstream steps see removed
 * channels and nothing else.
 */
package us.jalrelin.app

import io.reactivex.rxjava3.functions.Predicate

import nexus.chat.models.ChannelObject
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

internal object DeleteChannelPredicate : Predicate<NotifyObject<ChannelObject>> {
  override fun test(notifyObject: NotifyObject<ChannelObject>): Boolean {
    return notifyObject.type == NotifyType.Delete
  }
}
