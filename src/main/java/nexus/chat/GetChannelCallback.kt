package nexus.chat

import com.squareup.moshi.JsonAdapter
import java.io.IOException
import nexus.chat.methods.chat.GetChannel
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Callback implementation of the getChannel endpoint
 *
 * This class handles both failure and successful responses from the endpoint and
 * processes them accordingly, a decoded result is handed to the database of the ChannelController,
 * any errors incurred are logged through the Logger util class
 *
 * @property networkController is the instance of NetworkController that this request was created under
 * @property request is instance of a getChannel endpoint request model
 * @property channelController is the instance of ChannelController whose database receives the results
 */
class GetChannelCallback (
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val channelController: ChannelController
) : Callback {

    /**
     * Callback method for when the API call fails
     */
    override fun onFailure(call: Call, e: IOException) {
        // This class holds no emitter. A failure is only logged, and no caller is signalled.
        Logger.log("${networkController.tag}:onFailure", e, true)
        val errorResponse = ResponseModel<GetChannel.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )
        // Only error is set on this model. The save runs only if result is also non-null.
        errorResponse.result?.let { result ->
            channelController.core.database.run( SaveChannelsTransaction(channelController, result) )
        }
        errorResponse.error?.let { error ->
            Logger.log(error)
        }
    }

    /**
     * Callback method for when the API receives a response
     */
    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body and closes it, so the body can be consumed only once.
        val responseBody = response.body?.string()
        Logger.log(networkController.tag, "responseBody: $responseBody")
        // A non-2xx status or a missing body skips decoding. It is only logged as
        // requestNetworkError, and stored channel data is left as it was.
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = GetChannelResponseToken().type
                val jsonAdapter : JsonAdapter<ResponseModel<GetChannel.Response>>
                        = networkController.core.json.adapter(resType)
                val jsonResponse : ResponseModel<GetChannel.Response>? = jsonAdapter
                    .fromJson(responseBody)
                // Moshi returns null for a JSON null body, which is logged as requestNetworkError.
                if (jsonResponse != null) {
                    // With no emitter, both branches can run. A response carrying both result and
                    // error is saved and also logged.
                    jsonResponse.result?.let { result ->
                        channelController.core.database.run( SaveChannelsTransaction(channelController, result) )
                    }
                    jsonResponse.error?.let { error ->
                        Logger.log(error)
                    }
                } else {
                    val errorResponse = ResponseModel<GetChannel.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                    errorResponse.result?.let { result ->
                        channelController.core.database.run( SaveChannelsTransaction(channelController, result) )
                    }
                    errorResponse.error?.let { error ->
                        Logger.log(error)
                    }
                }
            } catch (exc: Exception) {
                // A decode failure is logged twice: once as the exception under the ":decode" tag,
                // then as requestNetworkError.
                Logger.log("${networkController.tag}:decode", exc, true)
                val errorResponse = ResponseModel<GetChannel.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
                errorResponse.result?.let { result ->
                    channelController.core.database.run( SaveChannelsTransaction(channelController, result) )
                }
                errorResponse.error?.let { error ->
                    Logger.log(error)
                }
            }
        } else {
            val errorResponse = ResponseModel<GetChannel.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
            errorResponse.result?.let { result ->
                channelController.core.database.run( SaveChannelsTransaction(channelController, result) )
            }
            errorResponse.error?.let { error ->
                Logger.log(error)
            }
        }
    }

}
