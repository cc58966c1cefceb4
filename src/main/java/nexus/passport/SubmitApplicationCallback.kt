/*
 * Handles the OkHttp outcome of a SubmitApplication call and turns it into one signal on the
 * emitter. Each of these cases builds a model carrying requestNetworkError and passes that error
 * to tryOnError: a transport failure, a non-2xx status, a missing body, a null parse, or an
 * exception thrown while decoding. When the decoded model has a result, it is synced into the
 * PassportController as an Application, then emitted and completed. A decoded error goes to
 * tryOnError.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.passport.methods.PassportManager
import nexus.passport.methods.SubmitApplication
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SubmitApplicationCallback(private val networkController: NetworkController,private val request: EndpointRequestType<*, *>, private val passportController: PassportController, private val emitter: ObservableEmitter<SubmitApplication.Response>): Callback {
    override fun onFailure(call: Call, e: IOException) {
        // OkHttp calls this when no HTTP response was obtained, for example on a connection
        // failure, a timeout or a cancellation.
        Logger.log("${networkController.TAG}:onFailure", e, true)
        var response = ResponseModel<SubmitApplication.Response>(method = request.method, id = request.id, version = request.version, error = EndpointError.requestNetworkError)
        response.result?.also {
            passportController.syncApplications(arrayOf<PassportManager.Application>(it))
            emitter.onNext(it)
            emitter.onComplete()
        }
        response.error?.also { emitter.tryOnError(it) }
    }

    /**
     * The declaration exposes IOException to Java callers, since reading the body with string()
     * can raise it.
     */
    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // string() consumes the body, so it is read once here and the text is reused. also runs
        // its block even when body is null, and then responseBody is null.
        response.body?.string().also { responseBody ->
            Logger.log(networkController.TAG, "responseBody: $responseBody")
            // isSuccessful covers status codes 200 to 299. For example, a 500 reply with a JSON
            // error body takes the else branch and reports requestNetworkError, not the server's
            // own error.
            if (response.isSuccessful && responseBody != null) {
                try {
                    // The lambda's response shadows the OkHttp Response and means the decoded
                    // ResponseModel. The result is passed straight to syncApplications, so
                    // SubmitApplication.Response must be assignable to
                    // PassportManager.Application.
                    networkController.core.json.adapter<ResponseModel<SubmitApplication.Response>>(SubmitApplicationResponseTypeToken().type).fromJson(responseBody)?.also { response ->
                        response.result?.also {
                            passportController.syncApplications(arrayOf<PassportManager.Application>(it))
                            emitter.onNext(it)
                            emitter.onComplete()
                        }
                        response.error?.also { emitter.tryOnError(it) }
                    } ?: kotlin.run {
                        var response = ResponseModel<SubmitApplication.Response>(method = request.method, id = request.id, version = request.version, error = EndpointError.requestNetworkError)
                        response.result?.also {
                            passportController.syncApplications(arrayOf<PassportManager.Application>(it))
                            emitter.onNext(it)
                            emitter.onComplete()
                        }
                        response.error?.also { emitter.tryOnError(it) }
                    }
                } catch (ex: Exception) {
                    // The exception is logged under a ":decode" tag, but the emitter receives
                    // requestNetworkError.
                    Logger.log("${networkController.TAG}:decode", ex, true)
                    val response = ResponseModel<SubmitApplication.Response>(method = request.method, id = request.id, version = request.version, error = EndpointError.requestNetworkError)
                    response.result?.also {
                        passportController.syncApplications(arrayOf<PassportManager.Application>(it))
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response.error?.also { emitter.tryOnError(it) }
                }
            } else {
                val response = ResponseModel<SubmitApplication.Response>(method = request.method, id = request.id, version = request.version, error = EndpointError.requestNetworkError)
                response.result?.also {
                    passportController.syncApplications(arrayOf<PassportManager.Application>(it))
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                response.error?.also { emitter.tryOnError(it) }
            }
        }
    }
}
