package nexus.chat

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.chat.methods.chat.CheckUrlForFree
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Callback implementation of the checkUrlForFree endpoint
 *
 * This class handles both failure and successful responses from the endpoint and
 * processes them accordingly, a decoded result is passed to the emitter and completes it,
 * any errors incurred are logged through the Logger util class and passed to the emitter
 *
 * @property networkController is the instance of NetworkController that this request was created under
 * @property request is instance of a checkUrlForFree endpoint request model
 * @property emitter is the RxJava 3 emitter that receives the result or the error
 */
class CheckUrlCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<CheckUrlForFree.Response>
) : Callback {

    /**
     * Callback method for when the API call fails
     */
    override fun onFailure(call: Call, exc: IOException) {
        // Transport failures such as no connection or a cancelled call are logged with the
        // exception first, then reported to the subscriber as requestNetworkError.
        Logger.log("${networkController.tag}:onFailure", exc, true)
        val errorResponse = ResponseModel<CheckUrlForFree.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        )
        // Only error is set on this model. tryOnError drops the error instead of throwing if the
        // subscriber has already disposed or the emitter has already terminated.
        errorResponse.result?.let { result ->
            emitter.onNext( result )
            emitter.onComplete()
        }
        errorResponse.error?.let { error ->
            Logger.log(error)
            emitter.tryOnError(error)
        }
    }

    /**
     * Callback method for when the API receives a response
     */
    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory and closes it, so the body can be read only
        // once.
        val responseBody = response.body?.string()
        Logger.log(networkController.tag, "responseBody: $responseBody")
        // A non-2xx status or a missing body skips decoding and is reported the same way as a
        // transport failure.
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = CheckUrlResponseToken().type
                val jsonAdapter : JsonAdapter<ResponseModel<CheckUrlForFree.Response>>
                        = networkController.core.json.adapter(resType)
                val jsonResponse : ResponseModel<CheckUrlForFree.Response>? = jsonAdapter
                    .fromJson(responseBody)
                // Moshi returns null when the body is the JSON literal null. That case falls back
                // to requestNetworkError below.
                if (jsonResponse != null) {
                    // Result is checked before error. A payload carrying both completes the stream
                    // first, and the later tryOnError is then ignored.
                    jsonResponse.result?.let { result ->
                        emitter.onNext( result )
                        emitter.onComplete()
                    }
                    jsonResponse.error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                } else {
                    val errorResponse = ResponseModel<CheckUrlForFree.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    )
                    errorResponse.result?.let { result ->
                        emitter.onNext( result )
                        emitter.onComplete()
                    }
                    errorResponse.error?.let { error ->
                        Logger.log(error)
                        emitter.tryOnError(error)
                    }
                }
            } catch (exc: Exception) {
                // Malformed JSON, or JSON that doesn't fit the model, ends here. It is still
                // reported as requestNetworkError, not as a decode error.
                Logger.log("${networkController.tag}:decode", exc, true)
                val errorResponse = ResponseModel<CheckUrlForFree.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                )
                errorResponse.result?.let { result ->
                    emitter.onNext( result )
                    emitter.onComplete()
                }
                errorResponse.error?.let { error ->
                    Logger.log(error)
                    emitter.tryOnError(error)
                }
            }
        } else {
            val errorResponse = ResponseModel<CheckUrlForFree.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            )
            errorResponse.result?.let { result ->
                emitter.onNext( result )
                emitter.onComplete()
            }
            errorResponse.error?.let { error ->
                Logger.log(error)
                emitter.tryOnError(error)
            }
        }
    }

}
