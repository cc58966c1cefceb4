/*
 * Turns the HTTP reply to a profile-source balance request into events on obs. Every path ends in
 * a ResponseModel for ProfileSourceBalanceGet.Response, and each model is dispatched the same way.
 * A result goes to BalanceUpdateAction through NCPCore's database runner, which stores it and
 * emits the profile source. An error is logged and sent to obs.onError. Transport failures,
 * non-success statuses, missing bodies, null decodes and decode exceptions all become
 * EndpointError.requestNetworkError, built from the request's method, id and version.
 */
package nexus.wallet

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileSourceBalanceGet
import nexus.wallet.models.ProfileSourceObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 *
 * <h2>BalanceCallback</h2><br></br>
 *
 */
class BalanceCallback(
    // Network controller
    private val network: NetworkController,
    // Request
    private val request: EndpointRequestType<*, *>,
    // Profile source id
    private val profileSourceId: String,
    // Observable emitter
    private val obs: ObservableEmitter<ProfileSourceObject>,
    // Wallet controller
    private val walletController: WalletController
): Callback {

    /**
     * OkHttp calls this when the call fails before any response arrives. The IOException itself is
     * only logged, and the observer gets the generic network error in its place.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.log(network.tag + ":onFailure", e, true)
        ResponseModel<ProfileSourceBalanceGet.Response>(
            request.method, request.id, request.version, null,
            EndpointError.requestNetworkError).let {
            it.result?.let { result ->
                NCPCore.instance.database.run(BalanceUpdateAction(profileSourceId, obs, result, walletController)) }
            it.error?.let { error ->
                Logger.log(error)
                obs.onError(error) }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A response body can be read only once, so it is kept as a string for both the log line
        // and the decoder; a missing body gives null.
        val messageBody: String? = response.body?.string()
        Logger.log(network.tag,"responseBody: $messageBody")
        if (response.isSuccessful && messageBody != null) {
            try {
                // The TypeToken subclass only captures the full generic type, which Moshi needs to
                // build an adapter for the parameterised ResponseModel.
                val type = BalanceResponseToken().type
                val adapter: JsonAdapter<ResponseModel<ProfileSourceBalanceGet.Response>> = network.core.json.adapter(type)
                adapter.fromJson(messageBody)?.also {
                    it.result?.let { result ->
                        NCPCore.instance.database.run(BalanceUpdateAction(profileSourceId, obs, result, walletController)) }
                    it.error?.let { error ->
                        Logger.log(error)
                        obs.onError(error) }
                } ?: run {
                    ResponseModel<ProfileSourceBalanceGet.Response>(
                        request.method, request.id, request.version, null,
                        EndpointError.requestNetworkError).let {
                        it.result?.let { result ->
                            NCPCore.instance.database.run(BalanceUpdateAction(profileSourceId, obs, result, walletController)) }
                        it.error?.let { error ->
                            Logger.log(error)
                            obs.onError(error) }
                    }
                }
            } catch (ex: Exception) {
                // Reached on malformed JSON and also on any exception thrown by anything else
                // inside the try block. In both cases the exception is logged under the decode tag
                // and turned into a network error.
                Logger.log(network.tag + ":decode", ex, true)
                ResponseModel<ProfileSourceBalanceGet.Response>(
                    request.method, request.id, request.version, null,
                    EndpointError.requestNetworkError).let {
                    it.result?.let { result ->
                        NCPCore.instance.database.run(BalanceUpdateAction(profileSourceId, obs, result, walletController)) }
                    it.error?.let { error ->
                        Logger.log(error)
                        obs.onError(error) }
                }
            }
        } else {
            // Non-success statuses such as 500 land here even when they carry a body; that body is
            // logged above but never decoded.
            ResponseModel<ProfileSourceBalanceGet.Response>(
                request.method, request.id, request.version, null,
                EndpointError.requestNetworkError).let {
                it.result?.let { result ->
                    NCPCore.instance.database.run(BalanceUpdateAction(profileSourceId, obs, result, walletController)) }
                it.error?.let { error ->
                    Logger.log(error)
                    obs.onError(error) }
            }
        }
    }
}
