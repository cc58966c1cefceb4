/*
 * Timer task that fails a pending add-contact request with requestTimeOutError when it fires. It
 * reports the error through tryOnError, so a request whose response already completed the emitter
 * gets no second signal. It then cancels its Timer and removes the request id from
 * networkController.requests.
 */
package nexus.contact

import android.util.Log

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.contact.methods.AddContact
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel

internal class AddContactTimeoutTask(
  private val request: EndpointRequestType<*, *>,
  private val timer: Timer,
  private val networkController: NetworkController,
  private val controller: ContactController,
  private val emitter: ObservableEmitter<Boolean>
) : TimerTask() {
  override fun run() {
    val responseModel = ResponseModel<AddContact.Response>(
      this.request.method,
      this.request.id,
      this.request.version,
      error = EndpointError.requestTimeOutError
    )
    responseModel.result?.let {
      this.controller.saveSyncedContacts(arrayOf(it.contact))
      this.emitter.onNext(true); this.emitter.onComplete()
    }
    responseModel.error?.let { this.emitter.tryOnError(it) }
    // Cancelling the timer ends its thread once this run returns, so the task never fires again.
    this.timer.cancel()
    this.networkController.requests.remove(this.request.id)
    Log.e(this.networkController.TAG, "TimeOut: ${this.request.method}")
  }
}
