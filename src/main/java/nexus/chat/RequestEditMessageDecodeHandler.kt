/*
 * Decodes a raw edit-message reply string into ResponseModel<EditMessage.Response> and routes it.
 * A result goes to EditMessageDatabaseUpdate on the core database, and an error is logged and
 * raised on the emitter. A null input, a null decode result and any thrown exception are all
 * turned into EndpointError.requestDecodeError.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.message.EditMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class RequestEditMessageDecodeHandler(
  private val request:           EndpointRequestType<*, *>,
  private val networkController: NetworkController,
  private val controller:        MessageController,
  private val channelId:         String,
  private val messageId:         Long,
  private val emitter:           ObservableEmitter<EditMessage.Response>,
  private val state:             Int?,
  private val req:               EditMessage,
  private val text:              String,
): (String?) -> Unit {

  override fun invoke(responseData:String?) {

    try {

      // Built up front so that the null-input branch and a null fromJson result share the same
      // decode error.
      val decodeError = ResponseModel<EditMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)

      if (responseData != null) {

        val resType = EditMessageResponseTypeToken().type

        val response = networkController.core.json.adapter<ResponseModel<EditMessage.Response>>(resType).fromJson(responseData) ?: decodeError

        response.result?.also { res ->
          controller.core.database.run(EditMessageDatabaseUpdate(channelId, messageId, emitter, res, state, controller, req, text))
        }

        // Here onError is used, not the tryOnError of RequestEditMessageCallback, so an error
        // arriving after disposal reaches the RxJava global error handler.
        response.error?.also { err -> Logger.log(err); emitter.onError(err) }

      } else {

        decodeError.result?.also { res ->
          controller.core.database.run(EditMessageDatabaseUpdate(channelId, messageId, emitter, res, state, controller, req, text))
        }

        decodeError.error?.also { err -> Logger.log(err); emitter.onError(err) }
      }

    } catch (e:Exception) {

      // The final argument is false only when the request's method equals
      // PostEndpointErrors.method. The logged text falls back to toString when the exception has
      // no message.
      Logger.log(networkController.tag, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)

      val decodeError = ResponseModel<EditMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestDecodeError)

      decodeError.result?.also { res ->
        controller.core.database.run(EditMessageDatabaseUpdate(channelId, messageId, emitter, res, state, controller, req, text))
      }

      decodeError.error?.also { err ->
        Logger.log(err)
        emitter.onError(err)
      }
    }
  }
}
