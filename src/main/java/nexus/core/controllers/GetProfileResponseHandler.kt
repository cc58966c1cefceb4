/*
 * Turns a raw profile response string, or null, into a ResponseModel and resumes a waiting
 * coroutine with it. Decoding uses the GetProfileResponseTypeAlt token with the core's JSON
 * adapter. A null string, a null decode or any thrown exception resumes instead with a model that
 * echoes the request's method, id and version and carries requestDecodeError. It receives an
 * already-extracted body and has no view of HTTP status.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter
import kotlinx.coroutines.CancellableContinuation
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import kotlin.coroutines.resume

class GetProfileResponseHandler(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val cancellableContinuation: CancellableContinuation<ResponseModel<GetProfile.Response>>
) : (String?) -> Unit {

    override fun invoke(responseData: String?) {
        try {
            // The if expression is evaluated before resume runs, so a decode exception skips this
            // resume and lands in the catch.
            cancellableContinuation.resume(
                if (responseData != null) {
                    val type = GetProfileResponseTypeAlt().type
                    val adapter: JsonAdapter<ResponseModel<GetProfile.Response>> =
                        networkController.core.json.adapter(type)
                    (adapter.fromJson(responseData))
                        ?: (ResponseModel(
                            method = request.method,
                            id = request.id,
                            version = request.version,
                            result = null,
                            error = EndpointError.requestDecodeError
                        ))
                } else {
                    (ResponseModel(
                        method = request.method,
                        id = request.id,
                        version = request.version,
                        result = null,
                        error = EndpointError.requestDecodeError
                    ))
                }
            )
        } catch (e: Exception) {
            // The final argument is false only when the failed request is PostEndpointErrors
            // itself.
            Logger.log(
                networkController.TAG,
                e.message ?: e.toString(),
                request.method,
                request.method != PostEndpointErrors.method
            )
            // This matches the null-input fallback, so callers see one error shape for every
            // decode failure.
            cancellableContinuation.resume(
                ResponseModel(
                    method = request.method,
                    id = request.id,
                    version = request.version,
                    result = null,
                    error = EndpointError.requestDecodeError
                )
            )
        }
    }

}
