/*
 * Turns the raw text of a LinkPreview response into events on an RxJava ObservableEmitter. The
 * controller's JSON adapter decodes the body as ResponseModel<LinkPreview.Response>. A result is
 * emitted and then the stream completes, while an endpoint error goes to tryOnError. A null body,
 * a null decode result and any thrown exception all fall back to a requestDecodeError model, which
 * passes through the same checks.
 */
package nexus.chat

import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.chat.methods.LinkPreview
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class LinkInfoResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<LinkPreview.Response>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // This model is built before decoding so that the fallback branch can report it. The
            // catch block builds its own copy because this val is scoped to the try.
            val error = ResponseModel<LinkPreview.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            responseData?.let {
                // The anonymous TypeToken subclass keeps the generic argument that erasure would
                // otherwise strip from the adapter lookup.
                val resType = object : TypeToken<ResponseModel<LinkPreview.Response>>() {}.type
                val adapter = controller.core.json.adapter<ResponseModel<LinkPreview.Response>>(resType)
                adapter.fromJson(it)
            }
                ?.also { response ->
                    response.result?.let { result ->
                        emitter.onNext(result)
                        // onComplete follows onNext, so one result ends the stream. A decoded
                        // model with neither result nor error emits nothing, because also returns
                        // the non-null model and the fallback is skipped.
                        emitter.onComplete()
                    }
                    response.error?.let { error ->
                        emitter.tryOnError(error)
                    }
                }
                // No body or nothing decoded: report the decode error
                ?: run {
                    error.result?.let { result ->
                        emitter.onNext(result)
                        emitter.onComplete()
                    }
                    error.error?.let { error ->
                        emitter.tryOnError(error)
                    }
                }
        } catch (exception: Exception) {
            // The last argument is false only when this request is the PostEndpointErrors method.
            Logger.log(
                controller.TAG,
                exception.message ?: exception.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            val error = ResponseModel<LinkPreview.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )
            error.result?.let { result ->
                emitter.onNext(result)
                emitter.onComplete()
            }
            error.error?.let { error ->
                emitter.tryOnError(error)
            }
        }
    }
}
