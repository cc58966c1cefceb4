/*
 * Turns the raw text of a transaction-list response into either saved transactions or an error for
 * the waiting emitter. The decoded response, or a fallback built locally, is always handled the
 * same way: a result goes to TransactionSaveAction on the database. An error either loads the
 * stored page through TransactionFindAllAction when offset is 0, or fails the emitter.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.transaction.TransactionGetAll
import nexus.wallet.models.TransactionObject

/**
 * The class is itself a function of the response string, so callers invoke it directly with the
 * body; offset and limit matter only on the error path.
 */
@Suppress("KotlinConstantConditions", "KotlinConstantConditions")
class TransactionAllDecoder(
    private val request: EndpointRequestType<*, *>,
    private val networkController: NetworkController,
    private val controller: WalletController,
    private val obs: ObservableEmitter<ArrayList<TransactionObject>>,
    private val offset: Int,
    private val limit: Int) : (String?) -> Unit
{
    override fun invoke(responseData: String?)
    {
        try
        {
            // This fallback is used when there is no body or nothing decodes; it carries a null
            // result and requestDecodeError.
            val model =
                ResponseModel<TransactionGetAll.Response>(
                        request.method,
                        request.id,
                        request.version, null,
                        EndpointError.requestDecodeError)
            if(responseData != null)
            {
                val type = TransactionAllDecodeType().type
                // The adapter is typed as ResponseModel<*>, and the token from
                // TransactionAllDecodeType supplies the full generic type, so the result must be
                // cast back below.
                val jsonAdapter = networkController.core.json.adapter<ResponseModel<*>>(type)
                val decodeModel = jsonAdapter.fromJson(responseData)
                // A null decode falls back to the error model rather than being dropped, so the
                // emitter still gets an answer.
                val response = decodeModel ?: model
                val resp = response.result as TransactionGetAll.Response?
                if(resp != null)
                    NCPCore.instance.database.run(
                            TransactionSaveAction(controller, resp, obs))
                // This check is independent of the result check above, so a response carrying both
                // a result and an error reaches both paths.
                if(response.error != null)
                {
                    Logger.log(response.error!!)
                    // Only the first page falls back to stored data: with offset 0 and limit 20
                    // the stored page for those values is emitted, while offset 40 fails the
                    // emitter with the error.
                    if(offset == 0)
                        NCPCore.instance.database.run(
                                TransactionFindAllAction(limit, offset, obs))
                    else
                        obs.onError(response.error!!)
                }
            }else
            {
                // With no body, the locally built model is used directly, so only its error path
                // acts.
                val resp = model.result
                if(resp != null)
                    NCPCore.instance.database.run(
                            TransactionSaveAction(controller, resp, obs))
                if(model.error != null)
                {
                    Logger.log(model.error!!)
                    if(offset == 0)
                        NCPCore.instance.database.run(
                                TransactionFindAllAction(limit, offset, obs))
                    else
                        obs.onError(model.error!!)
                }
            }
        } catch (ex: Exception)
        {
            // The last argument is false only when the failing request is the PostEndpointErrors
            // method itself.
            Logger.log(
                    networkController.TAG,
                    ex.message ?: ex.toString(),
                    request.method,
                    request.method != PostEndpointErrors.method)
            // Any exception while decoding or casting ends in the same requestDecodeError outcome
            // as a missing body.
            val model =
                ResponseModel<TransactionGetAll.Response>(
                        request.method,
                        request.id,
                        request.version, null,
                        EndpointError.requestDecodeError)
            val resp = model.result
            if(resp != null)
                NCPCore.instance.database.run(
                        TransactionSaveAction(controller, resp, obs))
            if(model.error != null)
            {
                Logger.log(model.error!!)
                if(offset == 0)
                    NCPCore.instance.database.run(
                            TransactionFindAllAction(limit, offset, obs))
                else
                    obs.onError(model.error!!)
            }
        }

    }

}
