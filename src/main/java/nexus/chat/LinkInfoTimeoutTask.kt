/*
 * Fires when a link-preview request's timer runs out. It fails the emitter with
 * requestTimeOutError, then cancels the timer and removes the request from
 * networkController.requests.
 */
package nexus.chat

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.LinkPreview
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

class LinkInfoTimeoutTask(
   private val request: EndpointRequestType<*, *>,
   private val timer: Timer,
   private val networkController: NetworkController,
   private val emitter: ObservableEmitter<LinkPreview.Response>
) :
   TimerTask() {
   override fun run() {
      val response: ResponseModel<LinkPreview.Response> =
         ResponseModel(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestTimeOutError
         )
      // Built with a null result, so nothing is emitted; tryOnError delivers the timeout unless
      // the emitter has already terminated or been disposed, as after a reply that arrived first.
      response.result?.let {
         emitter.onNext(it)
         emitter.onComplete()
      }
      response.error?.let {
         emitter.tryOnError(it)
      }
      timer.cancel()
      networkController.requests.remove(request.id)
      Log.e(networkController.TAG, "TimeOut: " + request.method)
   }
}
