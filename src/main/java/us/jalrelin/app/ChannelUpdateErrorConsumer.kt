/*
 * Error handler for a channel-updates Rx stream that writes each throwable to the error log under
 * the MainController tag.
 */
package us.jalrelin.app

import android.util.Log

import io.reactivex.rxjava3.functions.Consumer

internal object ChannelUpdateErrorConsumer : Consumer<Throwable> {
  override fun accept(throwable: Throwable) {
    Log.e(
      "MainController",
      "channelUpdates: ",
      throwable
    )
  }
}
