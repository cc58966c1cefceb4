/*
 * Turns the OkHttp outcome of a direct-message channel creation request into one terminal event on
 * an RxJava ObservableEmitter. A decoded result is stored through ChannelController.saveChannels,
 * and the first ChannelObject returned is emitted and then completed; if nothing comes back,
 * ChannelCreateError is raised instead. Transport failures, unsuccessful or bodiless responses,
 * null decodes and thrown exceptions are each turned into a locally built ResponseModel carrying
 * requestNetworkError, whose error is logged and passed to onError. Every branch checks the
 * model's result first and then its error.
 */
package nexus.chat

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.chat.methods.chat.CreateChannel
import nexus.chat.models.ChannelObject
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.publicmethods.PublicChannel
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The request supplies the method, id and version echoed into locally built error models. The
 * controller and database receive any created channel, and the emitter receives the single
 * outcome.
 */
internal class CreateDirectMessageCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: ChannelController,
    private val database: SQLiteDatabase,
    private val emitter: ObservableEmitter<ChannelObject>
): Callback {
    /**
     * OkHttp calls this when the call cannot produce a response, such as a connection failure or
     * cancellation, so there is no body and a network error model is built from the request's
     * identifiers.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        val response = ResponseModel<CreateChannel.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )
        // A result is saved with sync and notify both true; if saveChannels returns no entries,
        // the stream fails with ChannelCreateError rather than completing empty.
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
        // The model built above carries requestNetworkError, and that error is logged before it
        // ends the stream through onError.
        response.error?.let { error ->
            Logger.log(error)
            emitter.onError(error)

        }
    }

    /**
     * OkHttp calls this for any HTTP status, including 4xx and 5xx, so the status has to be
     * checked here.
     */
    override fun onResponse(call: Call, response: Response) {
        // string() reads and closes the body, so it can be consumed only once; the text is kept
        // for both the log line and decoding.
        val responseBody = response.body?.string()

        // The whole body is logged before any status check, so failed responses are logged too.
        Logger.log(tag = networkController.TAG, message = "responseBody: $responseBody")

        // For example, a 500 carrying a JSON body, or a 200 whose body is null, skips decoding and
        // takes the else branch as requestNetworkError.
        if (response.isSuccessful && responseBody != null) {
            // The try also wraps saveChannels and the emitter calls, so an exception thrown while
            // storing the channel lands in the catch and is reported as a network error.
            try {
                // The TypeToken provides the full generic Type, so the adapter decodes the nested
                // CreateChannel.Response inside ResponseModel.
                val decoded  = networkController.core.json.adapter<ResponseModel<CreateChannel.Response>>(
                    CreateDirectMessageResponseType().type
                ).fromJson(responseBody)

                // fromJson yields null when the body is the JSON literal null; that case is
                // reported the same way as a failed request.
                if (decoded != null) {
                    val responseModel = decoded
                    responseModel.result?.let {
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

                    // An error sent by the server in the decoded model is logged and delivered to
                    // onError; a model holding both a result and an error runs both branches in
                    // this order.
                    responseModel.error?.let { error ->
                        Logger.log(error)
                        emitter.onError(error)
                    }

                } else {
                    // This is the null-decode case: a network error model echoing the request's
                    // method, id and version takes the place of a decoded one.
                    val response = ResponseModel<CreateChannel.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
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

                    response.error?.let { error ->
                        Logger.log(error)
                        emitter.onError(error)
                    }
                }
            } catch (e: Exception) {
                Logger.log("${networkController.TAG}:decode", e, true)
                // Decode and storage exceptions are reported as requestNetworkError, not as a
                // decode-specific error.
                val response = ResponseModel<CreateChannel.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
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

                response.error?.let { error ->
                    Logger.log(error)
                    emitter.onError(error)
                }
            }
        } else {
            // An unsuccessful status or missing body gets the same error value as a transport
            // failure in onFailure, so subscribers cannot tell the two apart by error.
            val response = ResponseModel<CreateChannel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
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

            response.error?.let { error ->
                Logger.log(error)
                emitter.onError(error)
            }
        }
    }
}
