/*
 * Decodes a plan-register reply string into ResponseModel<ProfilePlanRegister.Response?> and
 * resumes the waiting continuation with it. It is used as a plain function value that takes the
 * reply text. A null reply, a null decode result and any thrown exception all produce a
 * requestDecodeError model that copies the request's method, id and version.
 */
package nexus.billing

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.external.ProfilePlanRegister
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class ProfilePlanRegisterResponseHandler (

    private val request :EndpointRequestType<*, *>,
    private val controller: NetworkController,
    private val continuation: CancellableContinuation<ResponseModel<ProfilePlanRegister.Response?>>

):Function1<String?,Unit>{

    override fun invoke(responseData: String?) {

        try {

            // Shared by the null-reply path and the null-decode path.
            val errorResponse = ResponseModel<ProfilePlanRegister.Response?>(
                method = request.method,
                id = request.id,
                version= request.version,
                error = EndpointError.requestDecodeError
            )

            // A null reply resumes the continuation with the decode error and returns before any
            // adapter is built.
            responseData?:let {
                continuation.resume(errorResponse)
                return
            }

            // This uses the Alt response token, while ProfilePlanRegisterCallback decodes with
            // ProfilePlanRegisterResponseType.
            val adapter = controller.core.json.adapter<ResponseModel<ProfilePlanRegister.Response?>>(
                ProfilePlanRegisterResponseTypeAlt().type
            )

            // Falls back to the prebuilt error when fromJson yields null instead of throwing.
            val response = adapter.fromJson(responseData) ?: errorResponse
            continuation.resume(response)

        }
        catch (ex:Exception){

            // The flag passed to the logger is false only for a PostEndpointErrors request.
            Logger.log(controller.TAG,ex.message ?:ex.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )

            val errorResponse = ResponseModel<ProfilePlanRegister.Response?>(
                method = request.method,
                id = request.id,
                version= request.version,
                error = EndpointError.requestDecodeError
            )

            continuation.resume(errorResponse)
        }

    }
}
