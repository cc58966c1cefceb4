/*
 * Decodes a SubmitApplication reply string delivered as a (String?) callback and signals the
 * emitter once. Decoding goes through the network controller's JSON adapter with
 * SubmitApplicationResponseTypeToken2. A result is synced into the PassportController as an
 * Application, then emitted and completed. An error goes to tryOnError. Null input, a null parse
 * or any thrown exception reports requestDecodeError.
 */
package nexus.passport

import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.passport.methods.PassportManager
import nexus.passport.methods.SubmitApplication

internal class SubmitApplicationResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val passportController: PassportController,
    private val emitter: ObservableEmitter<SubmitApplication.Response>
): (String?)->Unit {
    override fun invoke(responseData: String?) {
        try {
            // This decode-error default covers both a null responseData and a null fromJson
            // result.
            var response = ResponseModel<SubmitApplication.Response>(method = request.method, id = request.id, version = request.version, error = EndpointError.Companion.requestDecodeError)
            responseData?.also {
                response = networkController.core.json.adapter<ResponseModel<SubmitApplication.Response>>(SubmitApplicationResponseTypeToken2().type).fromJson(it) ?: response
            }
            // No field copying is needed here, because the result itself is placed in the
            // Application array.
            response.result?.also {
                passportController.syncApplications(arrayOf<PassportManager.Application>(it))
                emitter.onNext(it)
                emitter.onComplete()
            }
            // If a model carries both a result and an error, the stream has already completed, so
            // tryOnError drops the error.
            response.error?.also { emitter.tryOnError(it) }
        } catch (ex: Exception) {
            // The last flag is false only when the failing request is itself
            // PostEndpointErrors.method.
            Logger.log(networkController.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            val response = ResponseModel<SubmitApplication.Response>(method = request.method, id = request.id, version = request.version, error = EndpointError.Companion.requestDecodeError)
            response.result?.also {
                passportController.syncApplications(arrayOf<PassportManager.Application>(it))
                emitter.onNext(it)
                emitter.onComplete()
            }
            response.error?.also { emitter.tryOnError(it) }
        }
    }
}
