/*
 * Serves as the OkHttp callback for an add-voice-mail call and turns its outcome into the value of
 * a suspended coroutine. A network failure, a non-2xx status, a missing body, a decode exception
 * or a body that is not a ResponseModel each lead to a ResponseModel built here with
 * EndpointError.requestNetworkError. A model that decodes is used as it is. Every model then goes
 * through the same two checks: a present result resumes the continuation with that
 * AddVoiceMail.Response, and a present error resumes it with null, so callers see null instead of
 * the error detail.
 */
package nexus.billing

import com.squareup.moshi.JsonAdapter
import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.voicemail.AddVoiceMail
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AddVoiceMailCallback(private val controller: NetworkController, private val request: EndpointRequestType<*, *>, private val continuation: CancellableContinuation<AddVoiceMail.Response?>): Callback {
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controller.TAG}:onFailure", e, true)
        // The failure paths below each build this same model from the request's method, id and
        // version, with null before the network error, and resolve it through the same
        // result-then-error checks.
        val response = ResponseModel<AddVoiceMail.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)

        response.result?.let { basicResponse ->
            this.continuation.resumeWith(Result.success(basicResponse))
        }

        response.error?.let {
            this.continuation.resumeWith(Result.success(null))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body and closes it, so it is read once here and the same text
        // is used for logging and decoding.
        val responseBody: String? = response.body?.string()

        Logger.log(controller.TAG, "responseBody: $responseBody")

        // isSuccessful holds only for status 200 to 299, so a 404 with a body is never decoded and
        // ends in the locally built network-error model.
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = AddVoiceMailResponseToken().type
                val responseAdapter: JsonAdapter<Any> = controller.core.json.adapter(resType)
                // The adapter returns Any?, and as? checks only that the value is a ResponseModel,
                // because generic type arguments are erased at runtime. Null or any other type
                // yields null.
                val decodedResponse = responseAdapter.fromJson(responseBody) as? ResponseModel<AddVoiceMail.Response>

                // A decoded model is checked for a result first and then for an error, which gives
                // the caller the Response or null.
                decodedResponse?.let { responseModel ->
                    responseModel.result?.let { basicResponse ->
                        this.continuation.resumeWith(Result.success(basicResponse))
                    }

                    responseModel.error?.let {
                        this.continuation.resumeWith(Result.success(null))
                    }
                } ?:run {
                    val response = ResponseModel<AddVoiceMail.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)

                    response.result?.let { basicResponse ->
                        this.continuation.resumeWith(Result.success(basicResponse))
                    }

                    response.error?.let {
                        this.continuation.resumeWith(Result.success(null))
                    }
                }
            } catch (ex: Exception) {
                // Exceptions from the adapter lookup or the parse are only logged, and the caller
                // gets the network-error path, not a decode error.
                Logger.log("${controller.TAG}:decode", ex, true)
                val response = ResponseModel<AddVoiceMail.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)

                response.result?.let { basicResponse ->
                    this.continuation.resumeWith(Result.success(basicResponse))
                }

                response.error?.let {
                    this.continuation.resumeWith(Result.success(null))
                }
            }
        } else {
            val res = ResponseModel<AddVoiceMail.Response>(request.method, request.id, request.version, null, EndpointError.requestNetworkError)

            res.result?.let { basicResponse ->
                this.continuation.resumeWith(Result.success(basicResponse))
            }

            res.error?.let {
                this.continuation.resumeWith(Result.success(null))
            }
        }
    }
}
