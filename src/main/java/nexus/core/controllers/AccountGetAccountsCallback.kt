/*
 * OkHttp callback for the profile request that turns the HTTP outcome into Rx events. A successful
 * body is parsed with Moshi into a ResponseModel. Any profiles it returns are saved through the
 * account controller, collected in the shared cashedAccounts list, emitted one by one, and then
 * the list is emptied. After that, an error in the response fails the stream, and a response
 * without one completes it. A transport failure, a non-2xx status, a null body, a null parse and a
 * parse exception each build a ResponseModel carrying the network error and report it through
 * tryOnError.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import com.squareup.moshi.JsonAdapter

import io.reactivex.rxjava3.core.ObservableEmitter

import java.io.IOException
import java.util.ArrayList

import nexus.core.NCPCore
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetProfile
import nexus.core.models.AccountObject
import nexus.core.util.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AccountGetAccountsCallback(private val networkController: NetworkController,
                                 private val request: EndpointRequestType<*, *>,
                                 private val cashedAccounts: ArrayList<AccountObject>,
                                 private val accountController: AccountController,
                                 private val obs: ObservableEmitter<AccountObject>):
	Callback {
	override fun onFailure(call: Call, e: IOException) {
		Logger.log("${networkController.TAG}:onFailure",e,true)
		val response = ResponseModel<GetProfile.Response>(request.method,request.id,request.version,
			error = EndpointError.requestNetworkError)
		response.result?.let {
			NCPCore.instance.database.run {
				cashedAccounts.addAll(accountController.saveProfiles(this, it.profiles ?: arrayOf()))
				cashedAccounts.clear()
			}
		}

		response.error?.let {
			Logger.log(it)
			// tryOnError is used instead of onError so that a stream that is already disposed or
			// terminated does not raise an undeliverable error.
			obs.tryOnError(it)
			return
		}
	}

	override fun onResponse(call: Call, response: Response) {
		// string() reads and closes the body, so it is read only once and the resulting text is
		// reused for both logging and parsing.
		val responseBody = response.body?.string()
		Logger.log(networkController.TAG, "responseBody: $responseBody")
		if (response.isSuccessful && responseBody != null) {
			try {
				// The anonymous TypeToken subclass keeps the generic arguments, so Moshi receives
				// the full ResponseModel<GetProfile.Response> type.
				val resType = object: TypeToken<ResponseModel<GetProfile.Response>>(){}.type
				val jsonAdapter: JsonAdapter<ResponseModel<GetProfile.Response>> = networkController.core.json.adapter(resType)
				// A JSON null gives a null result and goes to the else branch, while malformed
				// JSON throws into the catch.
				val resp = jsonAdapter.fromJson(responseBody)
				if (resp != null) {
					resp.result?.let {
						// Profiles are saved in the core database, collected, emitted in order,
						// and then the shared list is emptied so nothing carries over to a later
						// request.
						NCPCore.instance.database.run {
							cashedAccounts.addAll(accountController.saveProfiles(this, it.profiles ?: arrayOf()))
							cashedAccounts.forEach { account -> obs.onNext(account) }
							cashedAccounts.clear()
						}
					}

					// An error in the body still fails the stream after profiles were emitted. For
					// example, two profiles plus an error yield two onNext calls and then an
					// error.
					resp.error?.let {
						Logger.log(it)
						obs.tryOnError(it)
						return
					}
					// Reached only when the parsed response carries no error.
					obs.onComplete()
				} else {
					// A null parse result is reported as a network error, the same as a transport
					// failure.
					val response = ResponseModel<GetProfile.Response>(request.method,request.id,request.version,
						error = EndpointError.requestNetworkError)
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
			} catch (ex: Exception) {
				// Exceptions thrown while parsing or saving land here.
				Logger.log("${networkController.TAG}:decode",ex,true)
				val response = ResponseModel<GetProfile.Response>(request.method,request.id,request.version,
					error = EndpointError.requestNetworkError)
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

		} else {
			// Covers a non-2xx status or a missing body. Neither the status code nor the body text
			// is forwarded to the emitter.
			val response = ResponseModel<GetProfile.Response>(request.method,request.id,request.version,
				error = EndpointError.requestNetworkError)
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
