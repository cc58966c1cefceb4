/*
 * Turns a raw response string for an account number-info request into either a saved account or a
 * null result for a waiting coroutine. A parsed result goes, with the continuation and
 * accountController, to an AccountGetNumberInfoSyncSaveAction on the core database. A null string,
 * a null or failed parse, or any exception while starting the save yields a requestDecodeError
 * response. Its error is logged before the continuation is resumed with null.
 */
package nexus.core.controllers

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import nexus.core.models.AccountObject
import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.AccountGetInfo
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class GetNumberInfoDecoder(private val request: EndpointRequestType<*, *>,private val networkController: NetworkController,private val continuation: CancellableContinuation<AccountObject?>,private val accountController:AccountController):(String?)->Unit
{
    override fun invoke(responseData: String?)
    {
        try
        {
            val errorResponse = ResponseModel<Nothing>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            )
            (responseData?.let {
                // A null from the adapter also falls through to errorResponse, because the elvis
                // applies to the result of the whole let expression.
                networkController.core.json.adapter<ResponseModel<AccountGetInfo.Response>>(
                    GetNumberInfoResponseType().type
                ).fromJson(it)
            } ?: errorResponse).let { response ->
                response.result?.let { result ->
                    NCPCore.instance.database?.run(AccountGetNumberInfoSyncSaveAction(continuation,accountController, result))
                }
                response.error?.let { error ->
                    Logger.log("requestGetNumberInfoSync", error)
                    this.continuation?.resume(null)
                }
            }
        }
        catch(e:Exception)
        {
            // The last Logger argument is false only when the request is itself the
            // PostEndpointErrors method. e.toString() is used when the exception has no message.
            Logger.log(networkController.TAG,e.message?:e.toString(),request.method,request.method!=PostEndpointErrors.method)
            ResponseModel<Nothing>(
                request.method,
                request.id,
                request.version,
                error = EndpointError.requestDecodeError
            ).let { response ->
                response.result?.let { result ->
                    NCPCore.instance.database?.run(AccountGetNumberInfoSyncSaveAction(continuation,accountController, result))
                }
                response.error?.let { error ->
                    Logger.log("requestGetNumberInfoSync", error)
                    this.continuation?.resume(null)
                }
            }
        }
    }
}
