/*
 * Turns a raw StartApplication reply string into one signal on the emitter. The reply is decoded
 * through the network controller's JSON adapter with StartApplicationResponseTypeToken. A decoded
 * result is copied field by field into a PassportManager.Application and synced into the
 * PassportController, then emitted and completed. A decoded error goes to tryOnError. Null input,
 * a null parse or any thrown exception ends with a model carrying requestDecodeError.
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
import nexus.passport.methods.StartApplication

/**
 * Implementing (String?) -> Unit lets an instance be passed wherever a reply callback of that
 * function type is expected.
 */
class StartApplicationResponseHandler(private val request: EndpointRequestType<*, *>,private val networkController: NetworkController, private val passportController: PassportController,private val emitter: ObservableEmitter<StartApplication.Response>): (String?) -> Unit {
    override fun invoke(responseData: String?) {
        try {
            // Starting from a decode-error model means a null responseData, or a fromJson that
            // returns null, still reports requestDecodeError.
            var response = ResponseModel<StartApplication.Response>(method = request.method, id = request.id, version = request.version,error = EndpointError.requestDecodeError)
            responseData?.also {
                response =
                    networkController.core.json.adapter<ResponseModel<StartApplication.Response>>(StartApplicationResponseTypeToken().type)
                        .fromJson(responseData) ?: response
            }
            // The sync runs before onNext, so subscribers receive the result only after the
            // controller already holds the copied Application.
            response.result?.also { result ->
                val application = PassportManager.Application()
                application.applicationID = result.applicationID
                application.accountID = result.accountID
                application.status = result.status
                application.countryName = result.countryName
                application.countryISOCode = result.countryISOCode
                application.createdAt = result.createdAt
                application.updatedAt = result.updatedAt
                application.submittedAt = result.submittedAt
                application.verificationLevel = result.verificationLevel
                passportController.syncApplications(arrayOf(application))
                emitter.onNext(result)
                emitter.onComplete()
            }
            // This runs even after a result was emitted. If a model carries both a result and an
            // error, tryOnError finds the emitter already completed and drops the error instead of
            // throwing.
            response.error?.also { emitter.tryOnError(it) }
        } catch (ex: Exception) {
            // The last flag is false only when the failing request is itself
            // PostEndpointErrors.method.
            Logger.log(networkController.TAG, ex.message ?: ex.toString(), request.method, request.method != PostEndpointErrors.method)
            // Whatever was decoded before the exception is discarded, and a fresh decode-error
            // model is built, so the error branch below reports requestDecodeError.
            val response = ResponseModel<StartApplication.Response>(method = request.method, id = request.id, version = request.version,error = EndpointError.requestDecodeError)
            response.result?.also { result ->
                val application = PassportManager.Application()
                application.applicationID = result.applicationID
                application.accountID = result.accountID
                application.status = result.status
                application.countryName = result.countryName
                application.countryISOCode = result.countryISOCode
                application.createdAt = result.createdAt
                application.updatedAt = result.updatedAt
                application.submittedAt = result.submittedAt
                application.verificationLevel = result.verificationLevel
                passportController.syncApplications(arrayOf(application))
                emitter.onNext(result)
                emitter.onComplete()
            }
            response.error?.also { emitter.tryOnError(it) }
        }
    }
}
