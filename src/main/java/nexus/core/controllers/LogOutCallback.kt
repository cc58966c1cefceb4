/*
 * Handles the OkHttp outcome of a log-out call and reports it to an RxJava emitter. A transport
 * failure, a non-2xx status, a missing body, a null decode and a decode exception each build a
 * model carrying requestNetworkError. Whenever a model carries a result, the current account is
 * logged out through sessionController.core with false as the second argument. Only then are
 * onNext and onComplete called. Any error in the model goes to tryOnError, which does not throw if
 * the emitter has already terminated.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.LogOut
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LogOutCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val sessionController: SessionController,
    private val emitter: ObservableEmitter<LogOut.Response>
) : Callback {
    /**
     * OkHttp calls this when the request never produced a response, such as on a connection
     * failure or a cancelled call. The exception is logged before the error is reported.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)

        ResponseModel<LogOut.Response>(
            method = request.method,
            id = request.id,
            version = request.version,
            error = EndpointError.requestNetworkError
        ).apply {
            // The current account is logged out before the result is emitted, so subscribers see
            // the account already signed out. currentAccount is read again under !!, so it must
            // not become null between the check and the call.
            result?.let { response ->
                if (sessionController.core.currentAccount != null) {
                    sessionController.core.logout(sessionController.core.currentAccount!!, false)
                }
                emitter.onNext(response)
                emitter.onComplete()
            }
            error?.let {
                emitter.tryOnError(it)
            }
        }
    }

    /**
     * OkHttp calls this for any HTTP response, including error statuses. The body must be closed
     * here, and string() reads it fully and closes it.
     */
    override fun onResponse(call: Call, response: Response) {
        // string() can be read only once, so the text is kept in responseBody for both the log
        // line and the decode. A response with no body gives null, which is treated as a failure
        // below.
        val responseBody = response.body?.string()

        // The full reply body is written to the log.
        Logger.log(networkController.TAG, "responseBody: ${responseBody}")

        // Both a non-2xx status and a missing body take the else branch, even when the body holds
        // a well-formed error model.
        if (response.isSuccessful && responseBody != null) {

            try {
                val responseToken = object : TypeToken<ResponseModel<LogOut.Response>>() {}.type
                val responseAdapter: JsonAdapter<ResponseModel<LogOut.Response>> =
                    networkController.core.json.adapter(responseToken)

                // apply returns the decoded model itself, so the ?: fallback below runs only when
                // fromJson returns null, for example for the literal JSON null.
                responseAdapter.fromJson(responseBody)?.apply {
                    result?.let { response ->
                        if (sessionController.core.currentAccount != null) {
                            sessionController.core.logout(
                                sessionController.core.currentAccount!!,
                                false
                            )
                        }
                        emitter.onNext(response)
                        emitter.onComplete()
                    }
                    error?.let {
                        emitter.tryOnError(it)
                    }
                } ?: ResponseModel<LogOut.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).apply {
                    // This path is reached when decoding returned null, and it reports
                    // requestNetworkError, not a decode error.
                    result?.let { response ->
                        if (sessionController.core.currentAccount != null) {
                            sessionController.core.logout(
                                sessionController.core.currentAccount!!,
                                false
                            )
                        }
                        emitter.onNext(response)
                        emitter.onComplete()
                    }
                    error?.let {
                        emitter.tryOnError(it)
                    }
                }
            } catch (exception: Exception) {
                // A malformed body that makes the adapter throw is logged under the ":decode" tag
                // and then reported as a network error.
                Logger.log("${networkController.TAG}:decode", exception, true)

                ResponseModel<LogOut.Response>(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    error = EndpointError.requestNetworkError
                ).apply {
                    result?.let { response ->
                        if (sessionController.core.currentAccount != null) {
                            sessionController.core.logout(
                                sessionController.core.currentAccount!!,
                                false
                            )
                        }
                        emitter.onNext(response)
                        emitter.onComplete()
                    }
                    error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }

        } else {

            // This covers HTTP error statuses and empty bodies, and reports requestNetworkError
            // with the request's method, id and version.
            ResponseModel<LogOut.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestNetworkError
            ).apply {
                result?.let { response ->
                    if (sessionController.core.currentAccount != null) {
                        sessionController.core.logout(
                            sessionController.core.currentAccount!!,
                            false
                        )
                    }
                    emitter.onNext(response)
                    emitter.onComplete()
                }
                error?.let {
                    emitter.tryOnError(it)
                }
            }
        }

    }
}
