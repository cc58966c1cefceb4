/*
 * Decodes a raw add-contact response string into one signal on an Rx emitter. A null string or a
 * null decode result becomes a ResponseModel carrying requestDecodeError. A decoded result saves
 * its contact through ContactController, emits true and completes, while a decoded error goes to
 * tryOnError. The whole body runs inside one try, so an exception from decoding or from saving the
 * contact is logged and also reported as requestDecodeError.
 */
package nexus.contact

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.contact.methods.AddContact
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class AddContactResponseHandler(
  private val request: EndpointRequestType<*, *>,
  private val networkController: NetworkController,
  private val controller: ContactController,
  private val emitter: ObservableEmitter<Boolean>
) : (String?) -> Unit {
  override fun invoke(responseData: String?) {
    try {
      // Built up front so the null-input and null-decode paths share the same fallback model.
      val decodeError = ResponseModel<AddContact.Response>(
        this.request.method,
        this.request.id,
        this.request.version,
        error = EndpointError.requestDecodeError
      )
      if (responseData != null) {
        val type = AddContactResponseTypeTokenAlt().type
        val jsonAdapter = this.networkController.core.json.adapter<ResponseModel<AddContact.Response>>(type)
        val response = jsonAdapter.fromJson(responseData) ?: decodeError
        response.result?.let {
          this.controller.saveSyncedContacts(arrayOf(it.contact))
          this.emitter.onNext(true)
          this.emitter.onComplete()
        }
        response.error?.let { this.emitter.tryOnError(it) }
      } else {
        decodeError.result?.let {
          this.controller.saveSyncedContacts(arrayOf(it.contact))
          this.emitter.onNext(true)
          this.emitter.onComplete()
        }
        decodeError.error?.let { this.emitter.tryOnError(it) }
      }
    } catch (ex: Exception) {
      // The last argument is false only when the failing request is the PostEndpointErrors method,
      // and the message falls back to the exception's string form.
      Logger.log(
        this.networkController.TAG,
        ex.message ?: "$ex",
        this.request.method,
        this.request.method != PostEndpointErrors.method
      )
      val decodeError = ResponseModel<AddContact.Response>(
        this.request.method,
        this.request.id,
        this.request.version,
        error = EndpointError.requestDecodeError
      )
      decodeError.result?.let {
        this.controller.saveSyncedContacts(arrayOf(it.contact))
        this.emitter.onNext(true)
        this.emitter.onComplete()
      }
      decodeError.error?.let { this.emitter.tryOnError(it) }
    }
  }
}
