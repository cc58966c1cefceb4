/*
 * Runs when a leave-channel request's timer fires. It settles the emitter with the timeout error,
 * stops the timer and drops the request from networkController.requests, in that order.
 */
package nexus.chat

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.chat.LeaveRecipientFromChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class LeaveChannelTimeoutTask(
   private val request: EndpointRequestType<*, *>,
   private val timer: Timer,
   private val networkController: NetworkController,
   private val channelController: ChannelController,
   private val obs: ObservableEmitter<Boolean>,
   private val channelId: String
) :
   TimerTask() {
   override fun run() {
      val response: ResponseModel<LeaveRecipientFromChannel.Response> =
         ResponseModel(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
         )
      // The model carries requestTimeOutError and no result, so the id test compares that error
      // with itself and this path ends in onError, not the transaction.
      if (response.result is LeaveRecipientFromChannel.Response
         || (response.error != null && response.error!!.id != EndpointError.requestTimeOutError.id)
      ) {
         channelController.core.database.run(LeaveChannelTransaction(channelId, obs, channelController))
      } else {
         obs.onError(Throwable(response.error))
      }
      // Cancelling the Timer discards any tasks still scheduled on it, while this run finishes
      // normally.
      timer.cancel()
      networkController.requests.remove(request.id)
      Log.e(networkController.TAG, "TimeOut: " + request.method)
   }
}
