/*
 * Settles a suspended coroutine waiting for an AccountObject from the OkHttp reply to an account
 * number-info request. A parsed result is passed, with the continuation and accountController, to
 * an AccountGetNumberInfoSyncSaveAction run on the core database. A transport failure, an
 * unreadable or null body, a status outside 200..299, a null parse result or any exception while
 * parsing or starting the save each become a requestNetworkError response. That error is logged
 * and the continuation is resumed with null.
 */
package nexus.core.controllers

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.models.AccountObject
import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo
import nexus.core.util.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GetNumberInfoCallback(private val networkController: NetworkController,private val request: EndpointRequestType<*, *>,private val continuation: CancellableContinuation<AccountObject?>,private val accountController:AccountController):Callback
{
    override fun onFailure(call: Call, e: IOException)
    {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        // Only error is set on this response, so the error branch below is what settles the
        // caller: the continuation resumes with null rather than with an exception.
        ResponseModel<Nothing>(
            request.method,
            request.id,
            request.version,
            error = EndpointError.requestNetworkError
        ).let { response ->
            response.result?.let { result ->
                NCPCore.instance.database?.run(AccountGetNumberInfoSyncSaveAction(continuation,accountController, result))
            }
            response.error?.let { error ->
                Logger.log("requestGetNumberInfoSync", error)
                this.continuation.resume(null)
            }
        }
    }

    override fun onResponse(call: Call, response: Response)
    {
        // The body stream can be consumed only once, so it is read here and reused. An IOException
        // while reading is handed to onFailure, and the return stops any further handling of this
        // reply.
        val responseBody = try { response.body?.string() } catch(e: IOException) { onFailure(call, e); return }
        Logger.log(networkController.TAG,"responseBody: $responseBody")
        // A status outside 200..299, or a null body, skips parsing and goes to the else branch,
        // even if the body holds an error payload.
        if(response.isSuccessful&&responseBody!=null)
        {
            try
            {
                // The TypeToken gives the adapter the full generic
                // ResponseModel<AccountGetInfo.Response> type. A null parse result falls back to a
                // requestNetworkError response. When NCPCore.instance.database is null, the save
                // action is not run.
                networkController.core.json.adapter<ResponseModel<AccountGetInfo.Response>>(
                    GetNumberInfoResponseType().type
                ).fromJson(responseBody).let { response ->
                    (response ?: ResponseModel<Nothing>(
                        request.method,
                        request.id,
                        request.version,
                        error = EndpointError.requestNetworkError
                    )).let { secondResponse ->
                        secondResponse.result?.let { result ->
                            NCPCore.instance.database?.run(AccountGetNumberInfoSyncSaveAction(continuation,accountController, result))
                        }
                        secondResponse.error?.let { error ->
                            Logger.log("requestGetNumberInfoSync", error)
                            this.continuation.resume(null)
                        }
                    }
                }
            }
            catch(e: Exception)
            {
                // The try also wraps the database run call, so an exception thrown while parsing
                // or while starting the save ends up here as a requestNetworkError.
                Logger.log(networkController.TAG + ":decode", e, true)
                ResponseModel<Nothing>(
                    request.method,
                    request.id,
                    request.version,
                    error = EndpointError.requestNetworkError
                ).let { response ->
                    response.result?.let { result ->
                        NCPCore.instance.database?.run(AccountGetNumberInfoSyncSaveAction(continuation,accountController, result))
                    }
                    response.error?.let { error ->
                        Logger.log("requestGetNumberInfoSync", error)
                        this.continuation.resume(null)
                    }
                }
            }
        }
        else
        {
            ResponseModel<Nothing>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestNetworkError
            ).let { response ->
                response.result?.let { result ->
                    NCPCore.instance.database?.run(AccountGetNumberInfoSyncSaveAction(continuation,accountController, result))
                }
                response.error?.let { error ->
                    Logger.log("requestGetNumberInfoSync", error)
                    this.continuation.resume(null)
                }
            }
        }
    }
}
