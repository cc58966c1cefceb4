/*
 * Maps the HTTP outcome of a set-email call onto an RxJava emitter. A 2xx reply with a body is
 * decoded into ResponseModel<SetEmail.Response>. A decoded result starts a profile request through
 * AccountController before onNext and onComplete, and a decoded error goes to tryOnError.
 * Transport failures, non-2xx codes, a missing body, a null decode and any decode exception all
 * fall back to a model built with requestNetworkError. OkHttp runs these methods on its dispatcher
 * threads, not the caller's.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetEmail
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class SetEmailCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val accountController: AccountController,
    private val emitter: ObservableEmitter<SetEmail.Response>
): Callback {
    /**
     * Runs when the call fails without an HTTP response, for example on connection loss, a timeout
     * or cancellation.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        val response = ResponseModel<SetEmail.Response>(
            request.method,
            request.id,
            request.version,
            null,
            EndpointError.requestNetworkError
        )
        response.result?.let {
            accountController.requestGetProfile(null)
            emitter.onNext(it)
            emitter.onComplete()
        }
        response.error?.let {
            emitter.tryOnError(it)
        }
    }
    override fun onResponse(call: Call, response: Response) {
        // string() reads the whole body into memory and can be called only once per response, so
        // the text is kept in a local for both logging and decoding.
        val responseBody = response.body?.string()
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // isSuccessful means a status in 200..299, so a 404 or 500 skips decoding and takes the
        // network-error fallback even if its body holds a JSON error.
        if (response.isSuccessful && responseBody != null) {
            try {
                val resType = SetEmailResponseType().type
                val responseAdapter = networkController.core.json.adapter<ResponseModel<SetEmail.Response>>(resType)
                val responseModel = responseAdapter.fromJson(responseBody)
                if (responseModel != null) {
                    responseModel.result?.let {
                        // The profile request is started before onNext, so it goes out as soon as
                        // success is confirmed.
                        accountController.requestGetProfile(null)
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    responseModel.error?.let {
                        emitter.tryOnError(it)
                    }
                } else {
                    val response1 = ResponseModel<SetEmail.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                    )
                    response1.result?.let {
                        accountController.requestGetProfile(null)
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response1.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            } catch (ex: Exception) {
                // Malformed JSON reaches the subscriber as a network error, not as a decode error.
                Logger.log(networkController.TAG + ":decode", ex, true)
                val response1 = ResponseModel<SetEmail.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
                )
                response1.result?.let {
                    accountController.requestGetProfile(null)
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                response1.error?.let {
                    emitter.tryOnError(it)
                }
            }
        } else {
            val response1 = ResponseModel<SetEmail.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
            )
            response1.result?.let {
                accountController.requestGetProfile(null)
                emitter.onNext(it)
                emitter.onComplete()
            }
            response1.error?.let {
                emitter.tryOnError(it)
            }
        }
    }
}
