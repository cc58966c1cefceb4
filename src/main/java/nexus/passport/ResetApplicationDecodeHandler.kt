/*
 * Decodes a ResetApplication reply given as an optional string, stores any result and signals the
 * RxJava emitter. It starts from a requestDecodeError model built from the request's method, id
 * and version. It replaces that model only when decoding yields a value. It then uses the same
 * result-then-error signalling as the other ResetApplication handlers.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.passport.methods.ResetApplication

class ResetApplicationDecodeHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<Any>
): ((String?) -> Unit) {

    override fun invoke(responseData: String?) {
        try {
            // This default is used when responseData is null or decodes to null. In both cases the
            // emitter receives requestDecodeError.
            var response = ResponseModel<ResetApplication.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestDecodeError
            )
            if(responseData != null) {
                //get type.
                val responseType = ResetApplicationDecodeTypeToken().type
                //create json adapter.
                val jsonAdapter = networkController.core.json
                        .adapter<ResponseModel<ResetApplication.Response>>(responseType)
                //decode from server response.
                response = jsonAdapter.fromJson(responseData) ?: response
            }
            //post response.
            response.result?.run {
                NCPCore.instance.database.run(ResetApplicationStatusUpdate(this))
                emitter.onNext(this)
                emitter.onComplete()
            }
            response.error?.let  {
                emitter.tryOnError(it)
            }
        }
        catch (ex: Exception) {
            // The last argument is false only when this request is itself PostEndpointErrors. The
            // message falls back to toString when the exception has none.
            Logger.log(
                    "${networkController.TAG}",
                    ex.message ?: ex.toString(),
                    request.method,
                    request.method != PostEndpointErrors.method
            )
            //error.
            val response = ResponseModel<ResetApplication.Response>(
                    request.method,
                    request.id,
                    request.version,
                    null,
                    EndpointError.requestDecodeError
            )
            // Exceptions from decoding, from the database write and from the emitter calls all end
            // here and are reported as a decode error.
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
