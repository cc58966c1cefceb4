/*
 * Handles the HTTP outcome of an add-contact request and turns it into one signal on an Rx
 * emitter. Every path builds a ResponseModel: the decoded body on success, otherwise one carrying
 * requestNetworkError for transport failures, non-2xx or empty responses and decode exceptions. A
 * model with a result saves its contact through ContactController, emits true and completes. A
 * model with an error is reported with tryOnError, which does nothing once the emitter has
 * terminated.
 */
package nexus.contact

import java.io.IOException

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.contact.methods.AddContact
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class AddContactCallback(
  private val networkController: NetworkController,
  private val request: EndpointRequestType<*, *>,
  private val controller: ContactController,
  private val emitter: ObservableEmitter<Boolean>
) : Callback {
  override fun onFailure(call: Call, e: IOException) {
    Logger.log("${this.networkController.TAG}:onFailure", e, true)
    val response = ResponseModel<AddContact.Response>(
      this.request.method,
      this.request.id,
      this.request.version,
      error = EndpointError.requestNetworkError
    )
    // The result is checked before the error, so a saved contact completes the stream first, and a
    // later tryOnError on that completed emitter is ignored.
    response.result?.let {
      this.controller.saveSyncedContacts(arrayOf(it.contact))
      this.emitter.onNext(true)
      this.emitter.onComplete()
    }
    response.error?.let { this.emitter.tryOnError(it) }
  }

  override fun onResponse(call: Call, response: Response) {
    // The body can be read only once, so it is kept here and reused for both the log line and
    // decoding.
    val responseBody = response.body?.string()
    Logger.log(this.networkController.TAG, "responseBody: $responseBody")
    if (response.isSuccessful && responseBody != null) {
      try {
        // The TypeToken subclass keeps the generic ResponseModel<AddContact.Response> type at
        // runtime, which the adapter needs to decode the nested result.
        val type = AddContactResponseTypeToken().type
        val jsonAdapter = this.networkController.core.json.adapter<ResponseModel<AddContact.Response>>(type)
        val responseModel = jsonAdapter.fromJson(responseBody) ?: ResponseModel(
          this.request.method,
          this.request.id,
          this.request.version,
          error = EndpointError.requestNetworkError
        )
        responseModel.result?.let {
          this.controller.saveSyncedContacts(arrayOf(it.contact))
          this.emitter.onNext(true)
          this.emitter.onComplete()
        }
        responseModel.error?.let { this.emitter.tryOnError(it) }
      } catch (ex: Exception) {
        Logger.log("${this.networkController.TAG}:decode", ex, true)
        val responseModel = ResponseModel<AddContact.Response>(
          this.request.method,
          this.request.id,
          this.request.version,
          error = EndpointError.requestNetworkError
        )
        responseModel.result?.let {
          this.controller.saveSyncedContacts(arrayOf(it.contact))
          this.emitter.onNext(true)
          this.emitter.onComplete()
        }
        responseModel.error?.let { this.emitter.tryOnError(it) }
      }
    } else {
      val responseModel = ResponseModel<AddContact.Response>(
        this.request.method,
        this.request.id,
        this.request.version,
        error = EndpointError.requestNetworkError
      )
      responseModel.result?.let {
        this.controller.saveSyncedContacts(arrayOf(it.contact))
        this.emitter.onNext(true)
        this.emitter.onComplete()
      }
      responseModel.error?.let { this.emitter.tryOnError(it) }
    }
  }
}
