package nexus.chat

import nexus.chat.models.ChannelObject
import com.bloomberg.selekt.android.SQLiteDatabase

import java.io.IOException

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

import nexus.chat.methods.chat.CreateChannel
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
 * The callback that is called when a response is received from the network.
 *
 * @property network the reference to the [NetworkController].
 * @property request The object that holds the details of the request that was made.
 * @property continuation the [CancellableContinuation].
 * @property channelController The controller object that is used to save the channel to the database.
 * @property database the database used for local storage.
 */
public class CreateDMCallback(
    private val network: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ChannelObject?>,
    private val channelController: ChannelController,
    private val database: SQLiteDatabase,
) : Callback {
    /**
     * It's called when the network fails to execute the request
     *
     * @param call The call object that was used to make the request.
     * @param e The exception that caused the failure.
     */
    public override fun onFailure(call: Call, e: IOException) {
        // The third argument is true here, unlike the plain debug log in onResponse.
        Logger.log("${network.TAG}:onFailure", e, true)
        // A transport failure never carries a body, so the reply is built locally with only the
        // network error set.
        val response = ResponseModel<CreateChannel.Response>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestNetworkError,
        )
        // Kept the same as the response paths: the first channel returned by saveChannels, or null
        // if it returns none, resumes the caller.
        response.result?.let { result ->
            channelController.saveChannels(database, arrayOf<PublicChannel>(result), true, true).firstOrNull()
                .let { channel ->
                    continuation.resume(channel)
                }
        }
        // Any error resumes the coroutine with null, so the caller gets no channel rather than an
        // exception.
        response.error?.let { error ->
            Logger.log(error)
            continuation.resume(null)
        }
    }

    /**
     * Called when a response is received from the server.
     *
     * @param call The call object corresponding to the executed request.
     * @param response The [Response] object that was received from the network.
     */
    @Throws(IOException::class)
    public override fun onResponse(call: Call, response: Response) {
        // The body is read into a string once here. An OkHttp body can only be consumed once, and
        // the string is needed for both the log and decoding.
        val responseBody = response.body?.string()
        Logger.log(network.TAG, "responseBody: $responseBody")
        // A non-2xx status or a missing body skips decoding and is reported as a network error.
        if (response.isSuccessful && responseBody != null) {
            try {
                // The TypeToken subclass keeps the generic arguments of ResponseModel that erasure
                // would otherwise drop, so the adapter decodes the nested result type.
                val resType = CreateDMResponseType().type
                val jsonAdapter = network.core.json.adapter<ResponseModel<CreateChannel.Response>>(resType)
                // fromJson can return null, for example for a literal "null" body. That case falls
                // back to a network error reply.
                val responseModel = jsonAdapter.fromJson(responseBody)
                    ?: ResponseModel<CreateChannel.Response>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError,
                    )

                // A decoded result is saved locally before the caller resumes with the stored
                // channel.
                responseModel.result?.let { result ->
                    channelController.saveChannels(database, arrayOf<PublicChannel>(result), true, true)
                        .firstOrNull()
                        .let { channel ->
                            continuation.resume(channel)
                        }
                }

                responseModel.error?.let { error ->
                    Logger.log(error)
                    continuation.resume(null)
                }
            } catch (ex: Exception) {
                // Any exception from decoding or saving lands here. It is reported as a network
                // error instead of leaving the coroutine suspended.
                Logger.log("${network.TAG}:decode", ex, true)

                val responseModel = ResponseModel<CreateChannel.Response>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError,
                )

                responseModel.result?.let { result ->
                    channelController.saveChannels(database, arrayOf<PublicChannel>(result), true, true)
                        .firstOrNull()
                        .let { channel ->
                            continuation.resume(channel)
                        }
                }

                responseModel.error?.let { error ->
                    Logger.log(error)
                    continuation.resume(null)
                }
            }
        } else {
            // An unsuccessful status is treated like a failed request, with no attempt to read an
            // error body.
            val responseModel = ResponseModel<CreateChannel.Response>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError,
            )

            responseModel.result?.let { result ->
                channelController.saveChannels(database, arrayOf<PublicChannel>(result), true, true)
                    .firstOrNull()
                    .let { channel ->
                        continuation.resume(channel)
                    }
            }

            responseModel.error?.let { error ->
                Logger.log(error)
                continuation.resume(null)
            }
        }
    }
}
