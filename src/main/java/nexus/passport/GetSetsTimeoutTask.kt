/*
 * Fails a pending DocumentGetSets request when its timer fires. The emitter gets a model built
 * with the timeout error, and then the timer is cancelled. Finally the request's entry is removed
 * from networkController.requests by its id.
 */
package nexus.passport

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.passport.methods.DocumentGetSets

class GetSetsTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<DocumentGetSets.Response>
) : TimerTask() {
  override fun run() {
    ResponseModel<DocumentGetSets.Response>(method = request.method, id = request.id,
        version = request.version, error = EndpointError.requestTimeOutError).apply {

      result?.let {
        emitter.onNext(it)
        emitter.onComplete()
      }

      error?.let {
        emitter.tryOnError(it)
      }
    }

    // Cancelling from inside run lets this task finish, but it stops any other task scheduled on
    // the same timer.
    timer.cancel()

    networkController.requests.remove(request.id)

    Log.e(networkController.TAG, "TimeOut: ${request.method}")
  }
}
