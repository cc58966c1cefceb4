/*
 * Handles the HTTP outcome of a transaction-list request and settles the emitter for that page.
 * onFailure covers transport errors. onResponse reads the body once, decodes it with the
 * TransactionAllResponseType token, and passes any result to TransactionSaveAction on the
 * database. Each failure on this path is turned into a requestNetworkError model: a transport
 * error, a non-success status, a missing body, a null decode or a decode exception. That model
 * then follows the shared rule: offset 0 falls back to stored transactions through
 * TransactionFindAllAction, and any other offset fails the emitter.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException

import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.transaction.TransactionGetAll
import nexus.wallet.models.TransactionObject

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * offset and limit are used only when an error is present, to choose between loading the stored
 * page and failing the emitter.
 */
@Suppress("KotlinConstantConditions", "KotlinConstantConditions")
class TransactionAllResponseCallback(
    private val networkController: NetworkController,
    private val request: EndpointRequestType<*, *>,
    private val controller: WalletController,
    private val obs: ObservableEmitter<ArrayList<TransactionObject>>,
    private val offset: Int,
    private val limit: Int) : Callback
{
    // OkHttp calls this when no HTTP response was obtained, such as a connection problem, timeout
    // or cancellation, so the error model is built locally.
    override fun onFailure(call: Call, e: IOException)
    {
        Logger.log(networkController.TAG + ":onFailure", e, true)
        val response: ResponseModel<*> =
            ResponseModel(request.method, request.id, request.version, null, EndpointError.requestNetworkError)
        // The model was built with a null result, so nothing is passed to TransactionSaveAction
        // here, and only the error branch below acts.
        val resp = response.result as TransactionGetAll.Response?
        if(resp != null)
            NCPCore.instance.database.run(
                    TransactionSaveAction(controller, resp, obs))
        if(response.error != null)
        {
            Logger.log(response.error!!)
            // With offset 0 and limit 20, the stored page for those values is emitted instead of
            // an error; with offset 20, onError is called.
            if(offset == 0)
                NCPCore.instance.database.run(TransactionFindAllAction(limit, offset, obs))
            else
                obs.onError(response.error!!)
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response)
    {
        // An OkHttp body can be read only once, so its text is kept here for both logging and
        // decoding; a missing body gives null.
        val responseBody = response.body?.string()
        // The full raw body is written to the log before any status or content checks.
        Logger.log(networkController.TAG, "responseBody: $responseBody")
        // Both conditions are required: a 2xx status with no body, or a body with a non-2xx
        // status, goes to the final else branch.
        if(response.isSuccessful && responseBody != null)
        {
            try
            {
                val resType = TransactionAllResponseType().type
                val jsonAdapter = networkController.core.json.adapter<ResponseModel<*>>(resType)
                // Input that parses to nothing returns null here and is handled by the else branch
                // below.
                val model = jsonAdapter.fromJson(responseBody)
                if(model != null)
                {
                    // The adapter is typed with a star projection, so the result is cast back to
                    // the concrete response type; a null result skips the save.
                    val resp = model.result as TransactionGetAll.Response?
                    if(resp != null)
                        NCPCore.instance.database.run(
                                TransactionSaveAction(controller, resp, obs))
                    // This check is independent of the result check, so a response with both a
                    // result and an error runs both the save and the error routing.
                    if(model.error != null)
                    {
                        Logger.log(model.error!!)
                        if(offset == 0)
                            NCPCore.instance.database.run(
                                    TransactionFindAllAction(limit, offset, obs))
                        else
                            obs.onError(model.error!!)
                    }
                }else
                {
                    // A null decode is reported as requestNetworkError, not as a decode error.
                    val result: ResponseModel<*> =
                        ResponseModel(
                                request.method,
                                request.id,
                                request.version, null,
                                EndpointError.requestNetworkError)
                    val resp = result.result as TransactionGetAll.Response?
                    if(resp != null)
                        NCPCore.instance.database.run(
                                TransactionSaveAction(controller, resp, obs))
                    if(result.error != null)
                    {
                        Logger.log(result.error!!)
                        if(offset == 0)
                            NCPCore.instance.database.run(
                                    TransactionFindAllAction(limit, offset, obs))
                        else
                            obs.onError(result.error!!)
                    }
                }
            } catch (ex: Exception)
            {
                // Exceptions from decoding or from the cast above land here and end as the same
                // network error.
                Logger.log(networkController.TAG + ":decode", ex, true)
                val result: ResponseModel<*> =
                    ResponseModel(
                            request.method,
                            request.id,
                            request.version, null,
                            EndpointError.requestNetworkError)
                val resp = result.result as TransactionGetAll.Response?
                if(resp != null)
                    NCPCore.instance.database.run(
                            TransactionSaveAction(controller, resp, obs))
                if(result.error != null)
                {
                    Logger.log(result.error!!)
                    if(offset == 0)
                        NCPCore.instance.database.run(
                                TransactionFindAllAction(limit, offset, obs))
                    else
                        obs.onError(result.error!!)
                }

            }

        }else
        {
            // This branch is reached on a non-2xx status or a missing body, whatever the body
            // holds.
            val result: ResponseModel<*> =
                ResponseModel(
                        request.method,
                        request.id,
                        request.version, null,
                        EndpointError.requestNetworkError)
            val resp = result.result as TransactionGetAll.Response?
            if(resp != null)
                NCPCore.instance.database.run(
                        TransactionSaveAction(controller, resp, obs))
            if(result.error != null)
            {
                Logger.log(result.error!!)
                if(offset == 0)
                    NCPCore.instance.database.run(
                            TransactionFindAllAction(limit, offset, obs))
                else
                    obs.onError(result.error!!)
            }
        }
    }
}
