/*
 * Forwards a mediaNegotiateReceived action's call, SDP and tracks to the manager; exceptions
 * propagate.
 */
package nexus.call

import nexus.call.helpers.CallAction

suspend fun handleMediaNegotiateReceived(manager: CallManager, action: CallAction) {
    manager.mediaNegotiateReceived(
        (action as CallAction.mediaNegotiateReceived).call,
        action.sdp,
        action.tracks,
    )
}
