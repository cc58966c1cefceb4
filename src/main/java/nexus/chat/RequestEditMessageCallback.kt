/*
 * OkHttp callback for an edit-message request, covering four cases. A transport failure, a non-2xx
 * status or empty body, an exception while decoding, and a null decode result all collapse into a
 * ResponseModel carrying EndpointError.requestNetworkError. Only a successfully decoded reply is
 * processed as sent by the server. Every ResponseModel, whether real or built, goes through the
 * same result-then-error handling.
 */
package nexus.chat

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.chat.methods.message.EditMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Completes an edit-message HTTP call. Every outcome is routed the same way: a result goes to
 * EditMessageDatabaseUpdate, and an error is logged and sent to emitter.tryOnError.
 */
class RequestEditMessageCallback(
  private val networkController: NetworkController,
  private val request:           EndpointRequestType<*, *>,
  private val controller:        MessageController,
  private val channelId:         String,
  private val messageId:         Long,
  private val emitter:           ObservableEmitter<EditMessage.Response>,
  private val state:             Int?,
  private val req:               EditMessage,
  private val text:              String,
): Callback {

  override fun onFailure(call:Call, e:IOException) {

    Logger.log("${networkController.tag}:onFailure", e, true)

    // The IOException detail is not forwarded; subscribers see only requestNetworkError tagged
    // with the request's method, id and version.
    val response = ResponseModel<EditMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

    response.result?.also { res ->
      controller.core.database.run(
        EditMessageDatabaseUpdate(
          channelId, messageId, emitter, res, state, controller, req, text
        )
      )
    }

    response.error?.also { err ->
      Logger.log(err)
      // tryOnError, unlike onError, does not hand the error to the RxJava global handler when the
      // subscriber has already disposed.
      emitter.tryOnError(err)
    }
  }

  override fun onResponse(call:Call, response:Response) {

    // An OkHttp body can be consumed only once, so the string is read here and reused for both
    // logging and decoding. A missing body yields null.
    val responseBody = response.body?.string()

    Logger.log(networkController.tag, "responseBody: $responseBody")

    // A non-2xx status or a null body skips decoding and goes straight to the else branch.
    if (response.isSuccessful && responseBody != null) {

      try {

        val resType = EditMessageResponseTypeToken().type

        // A null from fromJson, as for a literal JSON null body, falls to the run block below.
        // Because also returns its receiver, that block never runs for a non-null model.
        networkController.core.json.adapter<ResponseModel<EditMessage.Response>>(resType).fromJson(responseBody)?.also { res ->

          res.result?.also { result ->
            controller.core.database.run(
              EditMessageDatabaseUpdate(
                channelId, messageId, emitter, result, state, controller, req, text
              )
            )
          }

          // A reply carrying both result and error first starts the database update, then emits
          // the error.
          res.error?.also { err ->
            Logger.log(err)
            emitter.tryOnError(err)
          }

        } ?: run {

          val networkError = ResponseModel<EditMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

          networkError.result?.also { result ->
            controller.core.database.run(
              EditMessageDatabaseUpdate(
                channelId, messageId, emitter, result, state, controller, req, text
              )
            )
          }

          networkError.error?.also { err ->
            Logger.log(err)
            emitter.tryOnError(err)
          }
        }

      } catch (e:Exception) {

        // Any exception during parsing, including malformed JSON, is reported as
        // requestNetworkError rather than as a decode error.
        Logger.log("${networkController.tag}:decode", e, true)

        val networkError = ResponseModel<EditMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

        networkError.result?.also { result ->
          controller.core.database.run(
            EditMessageDatabaseUpdate(
              channelId, messageId, emitter, result, state, controller, req, text
            )
          )
        }

        networkError.error?.also { err ->
          Logger.log(err)
          emitter.tryOnError(err)
        }
      }

    } else {

      val networkError = ResponseModel<EditMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestNetworkError)

      networkError.result?.also { result ->
        controller.core.database.run(
          EditMessageDatabaseUpdate(
            channelId, messageId, emitter, result, state, controller, req, text
          )
        )
      }

      networkError.error?.also { err ->
        Logger.log(err)
        emitter.tryOnError(err)
      }
    }
  }
}
