/*
 * Connects an OkHttp asynchronous call for the plan-register request back to a suspended
 * coroutine. OkHttp calls either onFailure or onResponse, and each path resumes the continuation
 * with a ResponseModel. That model is either the decoded server reply or an error model that
 * copies the request's method, id and version. A transport failure, a non-2xx status, an
 * unreadable or missing body, and undecodable JSON are all reported as requestNetworkError, so
 * callers cannot tell these cases apart from the error code alone.
 */
package nexus.billing

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.billing.methods.requests.profileplan.external.ProfilePlanRegister
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The continuation's Response type is nullable, so a decoded model may carry a null result.
 */
class ProfilePlanRegisterCallback (

    private val controller: NetworkController,
    private val request :EndpointRequestType<*, *>,
    private val continuation: CancellableContinuation<ResponseModel<ProfilePlanRegister.Response?>>

) : Callback{

    /**
     * OkHttp calls this when the request never produced an HTTP response, such as on a connection
     * or I/O failure.
     */
    override fun onFailure(
        call: Call,
        e: IOException
    ) {

        Logger.log("${controller.TAG}:onFailure",e,true)

        val error= ResponseModel<ProfilePlanRegister.Response?>(
            method = request.method,
            id = request.id,
            version= request.version,
            error = EndpointError.requestNetworkError
        )

        continuation.resume(error)

    }

    override fun onResponse(
        call: Call,
        response: Response
    ) {

        // Reading the body can throw IOException. That case is logged and turned into null, so it
        // takes the same error branch as a missing body.
        val responseBody= try {
            response.body?.string()
        } catch (e: IOException) {
            Logger.log("${controller.TAG}:onResponse",e,true)
            null
        }
        // The whole body is logged, and a missing one shows as "null".
        Logger.log(controller.TAG, "responseBody: $responseBody")

        // isSuccessful covers only codes 200 to 299. A 404 with a JSON body therefore still yields
        // requestNetworkError and is never decoded.
        if (!response.isSuccessful || responseBody==null){
            val error= ResponseModel<ProfilePlanRegister.Response?>(
                method = request.method,
                id = request.id,
                version= request.version,
                error = EndpointError.requestNetworkError
            )
            continuation.resume(error)
            return
        }

        try {

            // The adapter uses ProfilePlanRegisterResponseType, not the Alt token that
            // ProfilePlanRegisterResponseHandler uses.
            val adapter= controller.core.json.adapter<ResponseModel<ProfilePlanRegister.Response?>>(
                ProfilePlanRegisterResponseType().type
            )

            val decodedResponse = adapter.fromJson(responseBody)

            // The return inside let leaves onResponse, so the fallback error below is not resumed
            // a second time.
            decodedResponse?.let {
                continuation.resume(it)
                return
            }

            // Reached only when fromJson returned null without throwing.
            val decodingError= ResponseModel<ProfilePlanRegister.Response?>(
                method = request.method,
                id = request.id,
                version= request.version,
                error = EndpointError.requestNetworkError
            )

            continuation.resume(decodingError)

        }
        catch (ex:Exception){

            // Any decode exception, not only I/O, ends up here.
            Logger.log("${controller.TAG}:decode",ex, true)

            val decodingError= ResponseModel<ProfilePlanRegister.Response?>(
                method = request.method,
                id = request.id,
                version= request.version,
                error = EndpointError.requestNetworkError
            )

            continuation.resume(decodingError)

        }

    }
}
