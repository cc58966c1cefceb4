/*
 * Decodes the raw reply to a session-list request and forwards it to an RxJava emitter. The
 * handler is invoked as a function with the reply text, which may be null. It parses the text with
 * an adapter from networkController.core.json, or uses a fallback model carrying
 * requestDecodeError when the text is null or parsing yields null. A result is emitted with onNext
 * followed by onComplete, and an error goes to tryOnError. Any exception thrown along the way is
 * logged and reported as the same decode error.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.GetSessions
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class GetSessionsResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val emitter: ObservableEmitter<GetSessions.Response>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // This fallback covers two cases: a null reply and fromJson returning null for JSON
            // that decodes to nothing.
            val errorResponse = ResponseModel<GetSessions.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            val response: ResponseModel<GetSessions.Response> =
                if (responseData != null) {

                    // The anonymous TypeToken subclass keeps the generic argument
                    // GetSessions.Response in the Type it yields, so the adapter decodes the
                    // nested result type as well as the outer model.
                    val responseToken =
                        object : TypeToken<ResponseModel<GetSessions.Response>>() {}.type
                    val responseAdapter: JsonAdapter<ResponseModel<GetSessions.Response>> =
                        networkController.core.json.adapter(responseToken)

                    responseAdapter.fromJson(responseData) ?: errorResponse

                } else {
                    errorResponse
                }

            // Both checks run independently, so a model holding both a result and an error
            // completes first. The later tryOnError then does not reach subscribers, and it does
            // not throw on the terminated emitter.
            response.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }

            response.error?.let {
                emitter.tryOnError(it)
            }

        } catch (exception: Exception) {

            // The last flag is false only when the failing request is itself PostEndpointErrors,
            // and true for every other method.
            Logger.log(
                networkController.TAG,
                exception.message ?: exception.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            // This builds the same decode error as the normal fallback, so callers see one error
            // kind whether decoding failed softly or threw.
            val errorResponse = ResponseModel<GetSessions.Response>(
                method = request.method,
                id = request.id,
                version = request.version,
                error = EndpointError.requestDecodeError
            )

            errorResponse.result?.let {
                emitter.onNext(it)
                emitter.onComplete()
            }

            errorResponse.error?.let {
                emitter.tryOnError(it)
            }

        }
    }
}
