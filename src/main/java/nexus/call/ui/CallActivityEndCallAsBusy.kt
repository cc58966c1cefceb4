/*
 * Ends the activity's current call, giving busy as the disconnect reason.
 */
package nexus.call.ui

import nexus.call.methods.notifications.ByeNotify

suspend fun endCallAsBusy(activity: CallActivity) {
    with(activity) {
        callObject.end(ByeNotify.DisconnectReason.busy)
    }
}
