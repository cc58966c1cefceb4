/*
 * Bridges an OkHttp call for validate-profile-source-topup into an RxJava ObservableEmitter.
 * Several outcomes become a ResponseModel carrying requestNetworkError: a transport failure, a
 * non-2xx status, a null body, a null decode or any decoding exception. A successfully decoded
 * model emits its result and completes, and signals its error if one is present. Errors go through
 * tryOnError, so an emitter that is already terminated or disposed drops them instead of passing
 * them to RxJava's global error handler.
 */
package nexus.wallet

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.validate.ValidateProfileSourceTopup

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ValidateProfileSourceTopupCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<Any>
): Callback {

    /**
     * OkHttp calls this when no HTTP response arrived at all, for example on connection loss or
     * cancellation.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":onFailure", e, true)

        ResponseModel<ValidateProfileSourceTopup.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).apply {
            result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }
            error?.let {
                Logger.log(it)
                emitter.tryOnError(it)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body and closes it, so it is read once here and the value is
        // reused for logging and decoding.
        val responseBody = response.body?.string()
        Logger.log(tag = networkController.TAG, message = "responseBody: $responseBody")
        // A non-2xx status or a missing body skips decoding entirely, even if the body holds a
        // server error model, and is reported as requestNetworkError.
        if (response.isSuccessful && responseBody != null) {
            try {
                // This is the TypeOne response token; the decode callback uses the identical
                // TypeTwo token.
                val resType = ValidateProfileSourceTopupResponseTypeOne().type
                val adapter: JsonAdapter<Any> = networkController.core.json.adapter(
                    resType
                )
                // Moshi returns null for a JSON null literal; that case falls through to the else
                // branch.
                val decoded = adapter.fromJson(responseBody) as ResponseModel<ValidateProfileSourceTopup.Response>?
                if (decoded != null) {
                    // If both result and error are set, onNext and onComplete run first, so the
                    // later tryOnError finds the emitter terminated and the error is dropped.
                    decoded.result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    decoded.error?.let { errorModel ->
                        Logger.log(errorModel)
                        emitter.tryOnError(errorModel)
                    }
                } else {
                    ResponseModel<ValidateProfileSourceTopup.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        error = EndpointError.requestNetworkError
                    ).apply {
                        result?.let {
                            emitter.onNext(it)
                            emitter.onComplete()
                        }
                        error?.let {
                            Logger.log(it)
                            emitter.tryOnError(it)
                        }
                    }
                }

            } catch(ex: Exception) {
                // Any decoding exception, including a ClassCastException from the cast, is
                // reported downstream as requestNetworkError rather than requestDecodeError.
                Logger.log(networkController.TAG + ":decode", ex, true)

                ResponseModel<ValidateProfileSourceTopup.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).apply {
                    result?.let {
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    error?.let {
                        Logger.log(it)
                        emitter.tryOnError(it)
                    }
                }
            }
        } else {
            ResponseModel<ValidateProfileSourceTopup.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).apply {
                result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                error?.let {
                    Logger.log(it)
                    emitter.tryOnError(it)
                }
            }
        }
    }
}
