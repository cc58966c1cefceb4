/*
 * TimerTask that ends an edit-message request when its timer fires. It builds a ResponseModel with
 * EndpointError.requestTimeOutError, routes any result to EditMessageDatabaseUpdate and any error
 * to emitter.onError, and then tears down the timer and the request entry.
 */
package nexus.chat

import android.util.Log
import io.reactivex.rxjava3.core.ObservableEmitter
import java.util.Timer
import java.util.TimerTask
import nexus.chat.methods.message.EditMessage
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger

class RequestEditMessageTimeoutTask(
  private val request:           EndpointRequestType<*, *>,
  private val timer:             Timer,
  private val networkController: NetworkController,
  private val controller:        MessageController,
  private val channelId:         String,
  private val messageId:         Long,
  private val emitter:           ObservableEmitter<EditMessage.Response>,
  private val state:             Int?,
  private val req:               EditMessage,
  private val text:              String,
): TimerTask() {

  override fun run() {

    val response = ResponseModel<EditMessage.Response>(request.method, request.id, request.version, error = EndpointError.requestTimeOutError)

    response.result?.also { res ->
      controller.core.database.run(
        EditMessageDatabaseUpdate(
          channelId, messageId, emitter, res, state, controller, req, text
        )
      )
    }

    response.error?.also { err ->
      Logger.log(err)
      emitter.onError(err)
    }

    // cancel discards every task scheduled on this Timer, not only this one.
    timer.cancel()

    // Removes this request's entry by id, so networkController.requests no longer holds it after
    // the timeout.
    networkController.requests.remove(request.id)

    Log.e(networkController.tag, "TimeOut: ${request.method}")
  }
}
