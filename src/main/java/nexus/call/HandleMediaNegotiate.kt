/*
 * Passes a mediaNegotiate action's call to the manager; any exception is reported as a webrtcError
 * failure for that call.
 */
package nexus.call

import nexus.call.helpers.CallAction
import nexus.call.helpers.CallActionError

suspend fun handleMediaNegotiate(manager: CallManager, action: CallAction) {
    try {
        manager.createMediaNegotiate((action as CallAction.mediaNegotiate).call)
    } catch (e: Exception) {
        manager.failed((action as CallAction.mediaNegotiate).call, CallActionError.webrtcError)
    }
}
