/*
 * Completes a suspended coroutine with the application list from a raw JSON reply to a
 * GetApplication request. Each call starts from a model holding the request's method, id and
 * version with a decode error. When there is a payload, the parsed reply replaces that model. A
 * result resumes the continuation with the list PassportController returns from syncApplications,
 * and an error resumes it with an empty list. Any exception during parsing or syncing is logged
 * and handled through the same decode-error model.
 */
package nexus.passport

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.passport.methods.GetApplication
import nexus.passport.models.ApplicationObject

class GetApplicationsResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val passportController: PassportController,
    private val continuation: CancellableContinuation<List<ApplicationObject>>
) : (String?) -> Unit {
  override fun invoke(responseData: String?) {
    try {
      // Falls back to a decode error when there is no payload or it cannot be parsed
      var response = ResponseModel<GetApplication.Response>(method = request.method, id = request.id,
          version = request.version, error = EndpointError.requestDecodeError)
      responseData?.let {
        // A null parse result keeps the decode-error fallback rather than clearing the response.
        response = networkController.core.json.adapter<ResponseModel<GetApplication.Response>>(
            GetApplicationsResponseTokenType().type).fromJson(it) ?: response
      }

      response.result?.let {
        continuation.resume(passportController.syncApplications(it.application))
      }

      response.error?.let {
        continuation.resume(emptyList())
        Logger.log("PassportController:requestGetApplications", it)
      }
    } catch (ex: Exception) {
      // The last argument is false only when the failing request is itself a PostEndpointErrors
      // call.
      Logger.log(networkController.TAG, ex.message ?: ex.toString(), request.method,
          request.method != PostEndpointErrors.method)
      ResponseModel<GetApplication.Response>(method = request.method, id = request.id,
          version = request.version, error = EndpointError.requestDecodeError).apply {

        result?.let {
          continuation.resume(passportController.syncApplications(it.application))
        }

        error?.let {
          continuation.resume(emptyList())
          Logger.log("PassportController:requestGetApplications", it)
        }
      }
    }
  }
}
