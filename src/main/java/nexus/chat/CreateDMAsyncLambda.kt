/*
 * Looks up or creates an account's direct-message channel as a function over a database, and hands
 * the channel to a waiting coroutine continuation. The channel type is chosen by comparing the
 * account with the current one. A stored channel of that type is returned at once. Otherwise a
 * socket CreateChannel request is sent, and its reply is saved through ChannelController before
 * the continuation resumes.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.coroutines.resume
import kotlin.jvm.internal.Lambda

import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger

internal class CreateDMAsyncLambda(
  private val accountId: String,
  private val channelController: ChannelController,
  private val obs: CancellableContinuation<ChannelObject?>
) : (SQLiteDatabase) -> Unit,
                                                                        Lambda<Unit>(1) {
  /**
   * Resumes [obs] with the DM channel of [accountId] ("Saved" for the current account),
   * creating the channel over the socket when it does not exist yet.
   */
  override fun invoke(database: SQLiteDatabase) {
    // When there is no current account the comparison is false, so the type falls back to "DM".
    val channelType = if (accountId == channelController.core.currentAccount?.accountId) "Saved" else "DM"
    // The lookup uses both accountId and channelType, so a "DM" row for the current account would
    // not satisfy a "Saved" search.
    val channelExists = ChannelObject.findByType(
      database,
      accountId,
      channelType
    )

    if (channelExists == null) {
      // The new channel lists only accountId as recipient and is created private.
      val request = CreateChannel(
        params = CreateChannel.Params(
          channelType = channelType,
          nsfw = true,
          recipients = arrayOf(accountId),
          visibility = "private"
        )
      )

      // The reply arrives in this callback after invoke has returned, so obs is resumed
      // asynchronously on this branch.
      channelController.core.network.request(
        request,
        type = NetworkController.RequestType.SOCKET,
        timeOut = 30
      ) { response ->
        response.result?.let { result ->
          obs.resume(
            channelController.saveChannels(
              database,
              arrayOf<PublicChannel>(result),
              true,
              true
            ).firstOrNull()
          )
        }
        // A socket error ends the wait with a null channel rather than an exception, unlike
        // CreateDMHttpCallback.
        response.error?.let {
          Logger.log(it)
          obs.resume(null)
        }
      }
    } else {
      obs.resume(channelExists)
    }
  }
}
