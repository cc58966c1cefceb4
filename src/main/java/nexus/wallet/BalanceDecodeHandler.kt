/*
 * Decodes a raw balance response body, given as a nullable string, into a ResponseModel and
 * dispatches it like the other balance handlers. A result goes to BalanceUpdateAction on NCPCore's
 * database runner, and an error is logged and passed to obs.onError. There is no HTTP status to
 * check here. Every failure it builds itself carries EndpointError.requestDecodeError rather than
 * a network error.
 */
package nexus.wallet

import com.squareup.moshi.JsonAdapter
import io.reactivex.rxjava3.core.ObservableEmitter
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger
import nexus.wallet.methods.profile.ProfileSourceBalanceGet
import nexus.wallet.models.ProfileSourceObject

/**
 *
 * <h2>BalanceDecodeHandler</h2>
 *
 */
class BalanceDecodeHandler(
    // Request Model
    private val request: EndpointRequestType<*, *>,
    // Net Controller
    private val network: NetworkController,
    // Profile source id
    private val profileSourceId: String,
    // Observable emitter
    private val obs: ObservableEmitter<ProfileSourceObject>,
    // Wallet controller
    private val walletController: WalletController
): (String?) -> Unit {
    /**
     * Decodes the balance response and hands it on, or reports a decode error.
     */
    override fun invoke(messageBody: String?) {
        // The try spans both decoding and dispatch, so an exception from either ends in the catch
        // below. That catch passes false as the last log argument when the request is itself the
        // PostEndpointErrors method.
        try {
            // This fallback model, built with a null value and requestDecodeError, is created
            // before decoding so the null-decode and null-body branches can share it.
            val error = ResponseModel<ProfileSourceBalanceGet.Response>(
                request.method, request.id, request.version, null,
                EndpointError.requestDecodeError)
            if (messageBody != null) {
                // BalanceResponseToken2 captures the same ResponseModel type as
                // BalanceResponseToken; only its generic Type is handed to Moshi.
                val type = BalanceResponseToken2().type
                val adapter: JsonAdapter<ResponseModel<ProfileSourceBalanceGet.Response>> = network.core.json.adapter(type)
                adapter.fromJson(messageBody)?.also {
                    it.result?.let { result ->
                        NCPCore.instance.database.run(BalanceUpdateAction(profileSourceId, obs, result, walletController)) }
                    it.error?.let { err ->
                        Logger.log(err)
                        obs.onError(err) }
                } ?: error.let {
                    it.result?.let { result ->
                        NCPCore.instance.database.run(BalanceUpdateAction(profileSourceId, obs, result, walletController)) }
                    it.error?.let { err ->
                        Logger.log(err)
                        obs.onError(err) }
                }
            } else {
                // A null body is reported as a decode error, not as a network error.
                error.let {
                    it.result?.let { result ->
                        NCPCore.instance.database.run(BalanceUpdateAction(profileSourceId, obs, result, walletController)) }
                    it.error?.let { err ->
                        Logger.log(err)
                        obs.onError(err) }
                }
            }
        } catch (ex: Exception) {
            /*
             * Log decode error
             */
            Logger.log(
                network.tag, ex.message ?: "$ex", request.method,
                request.method != PostEndpointErrors.method)
            // Report decode error to the observer
            ResponseModel<ProfileSourceBalanceGet.Response>(
                request.method, request.id, request.version, null,
                EndpointError.requestDecodeError).let {
                it.result?.let { result ->
                    NCPCore.instance.database.run(BalanceUpdateAction(profileSourceId, obs, result, walletController)) }
                it.error?.let { err ->
                    Logger.log(err)
                    obs.onError(err) }
            }
        }
    }
}
