/*
 * Passes a modify action's call and inner action to the manager.
 */
package nexus.call

import nexus.call.helpers.CallAction

suspend fun handleModify(manager: CallManager, action: CallAction) {
    manager.modifyCall(
        ((action as CallAction.modify).call),
        action.action
    )
}
