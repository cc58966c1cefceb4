package nexus.core.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import nexus.core.NCPCore
import nexus.core.methods.session.WrongDevice
import nexus.core.util.Logger
import nexus.core.util.Storage

/**
 * SessionController:
 * Session management
 */
class SessionController(val core: NCPCore) {

    /**
     * Request wrong device:
     * @param[accountId]     - Account ID
     * @param[sessionId]     - Session/Device UID
     * @param[pushType]      - Push type
     */
    fun requestWrongDevice(accountId: String, sessionId: String, pushType: Int) {
        // Runs in a new IO scope on each call and returns at once, so the caller gets no result
        // and nothing to cancel.
        CoroutineScope(Dispatchers.IO).launch {
            val req = WrongDevice(WrongDevice.Params(accountId, sessionId, pushType))
            core.network.request(req, NetworkController.RequestType.HTTP_AUTH) { response ->
                response.result?.let { res ->
                    Logger.log("SessionController", "requestWrongDevice: $res")
                }
                // Result and error are checked separately, so a response that carries both logs
                // both.
                response.error?.let {
                    Logger.log("SessionController", it)
                }
            }
        }
    }

}

val NCPCore.session: SessionController
    get() {
        // Throws unless a Storage.Value was registered under this key.
        val value = storage.storage["SessionController"]
        val controller = if (value is Storage.Value) value.value as SessionController else null
        return controller ?: throw Exception("SessionController not inited")
    }
