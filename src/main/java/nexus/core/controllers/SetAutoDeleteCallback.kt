/*
 * Handles the OkHttp reply to a request that sets a user's auto-delete period and reports it to an
 * RxJava emitter. Failures, non-success statuses, missing bodies and failed decodes all become
 * requestNetworkError, while a decoded model goes to handleResponse. On a result, the account
 * controller is told auto-delete is on for the given number of days. Only then does the emitter
 * get the response and complete.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AutoDeleteNotify
import nexus.core.methods.account.SetAutoDelete
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SetAutoDeleteCallback(
    private val controllerNetwork: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: AccountController,
    private val days: Int,
    private val emitter: ObservableEmitter<SetAutoDelete.Response>,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${controllerNetwork.TAG}:onFailure", e, true)

        handleResponse(ResponseModel<SetAutoDelete.Response>(request.method, request.id, request.version,
            error = EndpointError.requestNetworkError))
    }

    override fun onResponse(call: Call, response: Response) {

        // Read once and reused for both logging and decoding.
        val responseBody = response.body?.string()

        Logger.log(controllerNetwork.TAG, "responseBody: $responseBody")

        if (response.isSuccessful && responseBody != null) {
            try {
                val type = SetAutoDeleteResponseType().type
                val jsonAdapter: JsonAdapter<ResponseModel<SetAutoDelete.Response>> = controllerNetwork.core.json.adapter(type)
                val decoded = jsonAdapter.fromJson(responseBody)
                if (decoded != null) {
                    handleResponse(decoded)
                } else {
                    handleResponse(ResponseModel<SetAutoDelete.Response>(request.method, request.id, request.version,
                        error = EndpointError.requestNetworkError))
                }

            } catch (ex: Exception) {
                Logger.log("${controllerNetwork.TAG}:decode", ex, true)
                handleResponse(ResponseModel<SetAutoDelete.Response>(request.method, request.id, request.version,
                    error = EndpointError.requestNetworkError))
            }
        } else {
            handleResponse(ResponseModel<SetAutoDelete.Response>(request.method, request.id, request.version,
                error = EndpointError.requestNetworkError))
        }
    }

    private fun handleResponse(response: ResponseModel<SetAutoDelete.Response>) {

        response.result?.let {
            // Runs before onNext, so subscribers see the reply only after the controller has been
            // notified; the error path skips this.
            controller.notifyUserAutoDelete(
                AutoDeleteNotify.Params(
                    AutoDeleteNotify.UserAutoDelete(
                        true,
                        days)))
            emitter.onNext(it)
            // Exactly one value is emitted, followed by completion.
            emitter.onComplete()
        }
        response.error?.let {
            // tryOnError does not route the error to the global RxJava handler when the subscriber
            // has already disposed.
            emitter.tryOnError(it)
        }
    }

}
