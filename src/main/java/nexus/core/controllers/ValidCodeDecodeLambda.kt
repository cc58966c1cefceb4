/*
 * Decodes the raw response text of an AuthValidCode request and settles its RxJava emitter with
 * the decoded result or error. Absent text, text that decodes to null and any exception thrown
 * while decoding all end as the request-decode error.
 */
package nexus.core.controllers

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.auth.AuthValidCode
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

internal class ValidCodeDecodeLambda(
    private val request: EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val emitter: ObservableEmitter<AuthValidCode.Response>,
) : (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            ResponseModel<AuthValidCode.Response>(
                id = request.id,
                method = request.method,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).let { decodeErrorResponse ->
                // Missing or undecodable data falls back to a decode error
                (responseData?.let {
                    // The type token supplies the full generic type
                    // ResponseModel<AuthValidCode.Response> to the adapter lookup.
                    controller.core.json.adapter<ResponseModel<AuthValidCode.Response>>(ValidCodeResponseTypeToken().type)
                        .fromJson(it)
                } ?: decodeErrorResponse).also { response ->
                    response.result?.let {
                        // onNext followed by onComplete makes the stream a single value; if the
                        // response also carries an error, the later tryOnError is ignored because
                        // the emitter has already completed.
                        emitter.onNext(it)
                        emitter.onComplete()
                    }
                    response.error?.let { emitter.tryOnError(it) }
                }
            }
        } catch (ex: Exception) {
            // send is false only for the error-posting endpoint itself, so a failure of that
            // request is not flagged for sending.
            Logger.log(
                tag = controller.tag,
                message = ex.message ?: ex.toString(),
                method = request.method,
                send = request.method != PostEndpointErrors.method
            )

            ResponseModel<AuthValidCode.Response>(
                id = request.id,
                method = request.method,
                version = request.version,
                error = EndpointError.requestDecodeError
            ).let { response ->
                response.result?.let {
                    emitter.onNext(it)
                    emitter.onComplete()
                }
                response.error?.let { emitter.tryOnError(it) }
            }
        }
    }
}
