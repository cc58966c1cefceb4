/*
 * Runs when a direct-message channel creation request is still pending as its timer fires, and
 * fails the subscriber's stream with requestTimeOutError. It builds the error model from the
 * request's method, id and version and handles it like the other response paths. It then cancels
 * its Timer, removes the request id from networkController.requests and writes an error log line.
 */
package nexus.chat

import android.util.Log

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.Timer
import java.util.TimerTask

import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger

internal class CreateDirectMessageTimeoutTask(
    private val request: EndpointRequestType<*, *>,
    private val timer: Timer,
    private val networkController: NetworkController,
    private val controller: ChannelController,
    private val database: SQLiteDatabase,
    private val emitter: ObservableEmitter<ChannelObject>,

): TimerTask() {
    override fun run() {
        val response = ResponseModel<CreateChannel.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestTimeOutError
        )

        response.result?.let {
            controller.saveChannels(
                db = database,
                channels = arrayOf<PublicChannel>(it),
                sync = true,
                notify = true
            ).firstOrNull()?.let { channelObject: ChannelObject ->
                emitter.onNext(channelObject)
                emitter.onComplete()
            } ?: emitter.onError(ChannelController.ChannelControllerError.ChannelCreateError.error)
        }
        // The timeout error is logged and then reaches the subscriber through onError.
        response.error?.let { error ->
            Logger.log(error)
            emitter.onError(error)
        }

        // Cancelling from inside run lets this task finish but stops the Timer from running any
        // further scheduled tasks.
        timer.cancel()
        // This drops the timed-out request from networkController.requests by its id.
        networkController.requests.remove(request.id)
        Log.e(
            networkController.TAG,
            "TimeOut: ${request.method}"
        )
    }
}
