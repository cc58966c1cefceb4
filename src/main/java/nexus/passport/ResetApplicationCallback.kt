/*
 * Finishes an OkHttp call for ResetApplication by feeding its outcome into an RxJava emitter. The
 * paths are network failure, non-success status, undecodable body and decoded reply. Each ends
 * with the same pattern on a ResponseModel: a present result is written through
 * ResetApplicationStatusUpdate to the core database, emitted and completed. A present error goes
 * to tryOnError. Failure paths build the model locally from the request's method, id and version
 * with EndpointError.requestNetworkError.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.passport.methods.ResetApplication
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class ResetApplicationCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val emitter: ObservableEmitter<Any>
): Callback {

    /**
     * OkHttp calls this for transport failures and cancellation. The IOException is only logged,
     * and the caller sees the generic network error instead.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(
                "${networkController.TAG}:onFailure",
                e,
                true
        )
        val response = ResponseModel<ResetApplication.Response>(
                request.method,
                request.id,
                request.version,
                null,
                EndpointError.requestNetworkError
        )
        // The result is stored before onNext, so subscribers observe the database already updated.
        // If both result and error were set, the tryOnError after onComplete would be dropped.
        response.result?.run {
            NCPCore.instance.database.run(ResetApplicationStatusUpdate(this))
            emitter.onNext(this)
            emitter.onComplete()
        }
        response.error?.let {
            // Unlike onError, tryOnError does not send the error to the global handler when the
            // emitter is already disposed.
            emitter.tryOnError(it)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A response body can be read only once, so it is buffered into a string here, which also
        // serves the log line. A null body leads to the fallback error below.
        val responseBody = response.body?.string()
        Logger.log("${networkController.TAG}", "responseBody: $responseBody")
        // isSuccessful means an HTTP code from 200 to 299. Any other code is treated as a network
        // error without decoding, even when it has a body.
        if(response.isSuccessful && responseBody != null) {
            try {
                //get type.
                val resType = ResetApplicationResponseTypeToken().type
                //create json adapter.
                val jsonAdapter = networkController.core.json.adapter<ResponseModel<ResetApplication.Response>>(resType)
                //decode from server response.
                (jsonAdapter.fromJson(responseBody) ?: ResponseModel<ResetApplication.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                )).also {
                    it.result?.run {
                        NCPCore.instance.database.run(ResetApplicationStatusUpdate(this))
                        emitter.onNext(this)
                        emitter.onComplete()
                    }
                    it.error?.let {
                        emitter.tryOnError(it)
                    }
                }
            }
            catch (ex: Exception) {
                // This catch also covers exceptions from the database write and the emitter calls
                // inside the try block, and reports all of them as a network error.
                Logger.log(
                        "${networkController.TAG}:decode",
                        ex,
                        true
                )
                val response = ResponseModel<ResetApplication.Response>(
                        request.method,
                        request.id,
                        request.version,
                        null,
                        EndpointError.requestNetworkError
                )
                response.result?.run {
                    NCPCore.instance.database.run(ResetApplicationStatusUpdate(this))
                    emitter.onNext(this)
                    emitter.onComplete()
                }
                response.error?.let {
                    emitter.tryOnError(it)
                }
            }
        }
        else {
            val response = ResponseModel<ResetApplication.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestNetworkError
            )
            response.result?.run {
                NCPCore.instance.database.run(ResetApplicationStatusUpdate(this))
                emitter.onNext(this)
                emitter.onComplete()
            }
            response.error?.let {
                emitter.tryOnError(it)
            }
        }
    }
}
