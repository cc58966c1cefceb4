/*
 * Handles the OkHttp reply to a profile fetch and turns it into either a database update or a
 * logged error. A successful body is decoded through the core JSON adapter as a ResponseModel of
 * ProfileGet.Response. Its result is handed to a ProfileUpdateRunner run on the core database, and
 * its error is logged. Transport failures, unsuccessful statuses, null decodes and decode
 * exceptions each build a fallback ResponseModel carrying requestNetworkError. That fallback then
 * goes through the same result-then-error checks.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import java.io.IOException
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileGet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Keeps the originating request so that fallback models can echo its method, id and version.
 */
class ProfileGetCallback(
        private val networkController: NetworkController,
        private val request: EndpointRequestType<*, *>,
        private val walletController: WalletController
) : Callback {
    /**
     * OkHttp calls this when the call fails before any response arrives, such as on a connection
     * error or cancellation.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log("${networkController.TAG}:onFailure", e, true)
        val requestModel: ResponseModel<ProfileGet.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        requestModel.result?.let {
            NCPCore.getInstance().database.run(ProfileUpdateRunner(walletController, it))
        }
        requestModel.error?.let {
            Logger.log("requestUpdateProfile", it)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        run responseBlock@{
            // Reading the body as a string consumes it, so it is read once here and reused for
            // both logging and decoding.
            val responseBody = response.body?.string()
            Logger.log(networkController.TAG, "responseBody: $responseBody")
            if (response.isSuccessful && responseBody != null) {
                try {
                    // The anonymous TypeToken subclass keeps the generic arguments, so the adapter
                    // can decode the nested ProfileGet.Response type.
                    val requestTypeValue = object : TypeToken<ResponseModel<ProfileGet.Response>>() {}.type
                    val adapter = networkController.core.json.adapter<ResponseModel<ProfileGet.Response>>(requestTypeValue)
                    adapter.fromJson(responseBody)?.let {
                        it.result?.let { result ->
                            NCPCore.getInstance().database.run(ProfileUpdateRunner(walletController, result))
                        }
                        it.error?.let { error ->
                            Logger.log("requestUpdateProfile", error)
                        }

                    } ?: run {
                        // This branch is reached when the adapter returns null instead of a model.
                        val errorResponse: ResponseModel<ProfileGet.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                        errorResponse.result?.let {
                            NCPCore.getInstance().database.run(ProfileUpdateRunner(walletController, it))
                        }
                        errorResponse.error?.let {
                            Logger.log("requestUpdateProfile", it)
                        }
                        return@responseBlock
                    }
                } catch (ex: Exception) {
                    // Any exception thrown while decoding or scheduling the update lands here and
                    // is reported as a network error instead of propagating out of onResponse.
                    Logger.log("${networkController.TAG}:decode", ex, true)
                    val errorResponse: ResponseModel<ProfileGet.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                    errorResponse.result?.let {
                        NCPCore.getInstance().database.run(ProfileUpdateRunner(walletController,it))
                    }
                    errorResponse.error?.let {
                        Logger.log("requestUpdateProfile", it)
                    }
                }
            } else {
                // Non-2xx statuses and missing bodies share the same fallback as a transport
                // failure.
                val errorResponse: ResponseModel<ProfileGet.Response> = ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
                errorResponse.result?.let {
                    NCPCore.getInstance().database.run(ProfileUpdateRunner(walletController, it))
                }
                errorResponse.error?.let {
                    Logger.log("requestUpdateProfile", it)
                }
            }
        }
    }
}
