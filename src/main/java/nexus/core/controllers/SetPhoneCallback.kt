/*
 * Connects the OkHttp call for a SetPhone request to an RxJava emitter. OkHttp calls either
 * onFailure or onResponse, and both paths reduce to a ResponseModel that is handed on in the same
 * way. When a model carries a result, the callback first calls
 * accountController.requestGetProfile(null), then emits the result and completes the stream. An
 * error goes through tryOnError. A transport failure, a non-2xx status, a missing body, JSON that
 * decodes to null and a decode exception all become EndpointError.requestNetworkError, which
 * carries the request's method, id and version.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPhone
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SetPhoneCallback constructor(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val accountController: AccountController,
    private val emitter: ObservableEmitter<SetPhone.Response>
) : Callback {

    /**
     * OkHttp calls this on an IOException, including a cancelled call. The model built here has a
     * null result, so only the error branch runs.
     */
    override fun onFailure(call: Call, e: IOException) {

        Logger.log("${networkController.TAG}:onFailure", e, true)

        ResponseModel<SetPhone.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            result = null,
            error = EndpointError.requestNetworkError
        ).let {
            it.result?.let { result ->
                accountController.requestGetProfile(null)
                emitter.onNext(result)
                emitter.onComplete()
            }
            it.error?.let { error ->
                emitter.tryOnError(error)
            }
        }

    }

    override fun onResponse(call: Call, response: Response) {

        // The body can be read only once, and string() also closes it. The text is kept for both
        // logging and decoding.
        val responseBody = response.body?.string()

        Logger.log(networkController.TAG, "responseBody: $responseBody")

        // isSuccessful is true only for status codes 200..299. Any other code, or a null body,
        // skips decoding and goes to the else branch.
        if (response.isSuccessful && responseBody != null) {

            try {

                // SetPhoneResponseType supplies a Type that keeps the generic arguments of
                // ResponseModel<SetPhone.Response?>, which the adapter lookup needs.
                val resType = SetPhoneResponseType().type
                val jsonAdapter: JsonAdapter<ResponseModel<SetPhone.Response>> =
                    networkController.core.json.adapter(resType)

                // A null from fromJson, as for a body that is just "null", falls through to the
                // elvis fallback. A model that has neither a result nor an error emits nothing
                // here.
                jsonAdapter.fromJson(responseBody)?.also {
                    // The profile refresh is requested before onNext, so subscribers see the
                    // result only after that request has been made.
                    it.result?.let { result ->
                        accountController.requestGetProfile(null)
                        emitter.onNext(result)
                        emitter.onComplete()
                    }
                    it.error?.let { error ->
                        emitter.tryOnError(error)
                    }
                }
                    ?: ResponseModel<SetPhone.Response>(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        result = null,
                        error = EndpointError.requestNetworkError
                    ).let {
                        it.result?.let { result ->
                            accountController.requestGetProfile(null)
                            emitter.onNext(result)
                            emitter.onComplete()
                        }
                        it.error?.let { error ->
                            emitter.tryOnError(error)
                        }
                    }
            } catch (ex: Exception) {

                // Decoding failures are reported as requestNetworkError on this path, not as a
                // decode error.
                Logger.log("${networkController.TAG}:decode", ex, true)

                ResponseModel<SetPhone.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestNetworkError
                ).let {
                    it.result?.let { result ->
                        accountController.requestGetProfile(null)
                        emitter.onNext(result)
                        emitter.onComplete()
                    }
                    it.error?.let { error ->
                        emitter.tryOnError(error)
                    }
                }

            }

        } else {

            // Reached on a non-2xx status or when the body is absent.
            ResponseModel<SetPhone.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                result = null,
                error = EndpointError.requestNetworkError
            ).let {
                it.result?.let { result ->
                    accountController.requestGetProfile(null)
                    emitter.onNext(result)
                    emitter.onComplete()
                }
                it.error?.let { error ->
                    emitter.tryOnError(error)
                }
            }

        }

    }
}
