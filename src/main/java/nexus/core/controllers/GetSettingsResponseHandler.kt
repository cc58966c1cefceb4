/*
 * Decodes the raw reply text to a get-settings request and hands any settings it carries to the
 * account controller as a sync notification. A null reply, a null decode or any exception becomes
 * a model with no result and a request-decode error, and that error is only logged. The handler is
 * a function of the reply string, so a caller passes the body text or null.
 */
package nexus.core.controllers

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.GetSettings
import nexus.core.methods.account.SyncSettingsNotify
import nexus.core.methods.system.PostEndpointErrors
import nexus.core.util.Logger

class GetSettingsResponseHandler(val request: EndpointRequestType<*, *>, private val controller: NetworkController, private val accountController: AccountController) :
		Function1<String?, Unit> {
	override fun invoke(it: String?) {
		try {
			// The fallback has no result, so using it only reaches the error log below.
			val responseError =
				ResponseModel<GetSettings.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
			val response = if (it != null) {
				val responseToken = GetSettingsResponseToken().type
				// The token's type keeps the generic arguments the adapter needs to rebuild the
				// nested response. The decode can yield null, which falls back to the decode
				// error.
				val responseModel: ResponseModel<GetSettings.Response>? = controller.core.json.adapter<Any>(responseToken).fromJson(it) as ResponseModel<GetSettings.Response>?
				responseModel ?: responseError
			} else {
				responseError
			}
			response.result?.let {
				// Copies the five settings fields of the result into the notification params.
				accountController.notifyUserSettings(SyncSettingsNotify.Params(it.id, it.voip, it.network, it.user, it.app))
			}
			response.error?.let { Logger.log("requestGetSettings", it) }
		}
		catch (e: Exception) {
			// The last argument is false only when the failing request is itself a
			// PostEndpointErrors call.
			Logger.log(controller.TAG, e.message ?: e.toString(), request.method, request.method != PostEndpointErrors.method)
			val response =
				ResponseModel<GetSettings.Response>(request.method, request.id, request.version, null, EndpointError.requestDecodeError)
			response.result?.let {
				accountController.notifyUserSettings(SyncSettingsNotify.Params(it.id, it.voip, it.network, it.user, it.app))
			}
			response.error?.let { Logger.log("requestGetSettings", it) }
		}
	}
}
