/*
 * Decodes a raw profile-response string into Rx events. A null string or a JSON null falls back to
 * a default ResponseModel that carries the decode error. Otherwise, any returned profiles are
 * saved through the account controller into the freshly cleared cashedAccounts list and each one
 * is emitted. Then a response error fails the stream, and a response without one completes it.
 * Exceptions during decoding or saving are logged and reported as the decode error.
 */
package nexus.core.controllers

import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.ArrayList

import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.models.AccountObject
import nexus.core.util.Logger

class AccountGetAccountsDecodeLambda(private val request: EndpointRequestType<*, *>,
                                     private val networkController: NetworkController,

                                     private val cashedAccounts: ArrayList<AccountObject>,
                                     private val accountController: AccountController,
                                     private val obs: ObservableEmitter<AccountObject>):
	(String?) -> Unit {
	override fun invoke(responseData: String?) {
		try {
			// Built up front so that a null string and a null parse both fall back to the same
			// decode error.
			val defaultResponse = ResponseModel<GetProfile.Response>(
				request.method,request.id,request.version,
				error = EndpointError.requestDecodeError)
			val res =
				responseData?.let {
					// Reuses the shared response token so Moshi sees the full generic type.
					val type = AccountGetAccountsResponseTypeToken().type
					val jsonAdapter: JsonAdapter<ResponseModel<GetProfile.Response>> = networkController.core.json.adapter(type)
					jsonAdapter.fromJson(responseData)?:defaultResponse

				}?:defaultResponse
			res.result?.let {
				NCPCore.instance.database.run {
					// The list is cleared before adding, so accounts left from an earlier call are
					// not emitted again. The saved accounts stay in the list afterwards.
					cashedAccounts.clear()
					cashedAccounts.addAll(accountController.saveProfiles(this, it.profiles ?: arrayOf()))
				}
				// Emission happens outside the database block, after all saving has finished.
				cashedAccounts.forEach { account -> obs.onNext(account) }
			}

			res.error?.let {
				Logger.log(it)
				obs.tryOnError(it)
				return
			}
			obs.onComplete()

		} catch (e: Exception) {
			// The final flag is false only when this request is itself the error-posting endpoint.
			Logger.log(networkController.TAG, e.message?:e.toString(),request.method,
				request.method!= PostEndpointErrors.method)
			val response = ResponseModel<GetProfile.Response>(request.method,request.id,request.version,
				error = EndpointError.requestDecodeError)

			response.result?.let {
				NCPCore.instance.database.run {
					cashedAccounts.addAll(accountController.saveProfiles(this, it.profiles ?: arrayOf()))
					cashedAccounts.clear()
				}
			}

			response.error?.let {
				Logger.log(it)
				obs.tryOnError(it)
				return
			}
		}
	}
}
