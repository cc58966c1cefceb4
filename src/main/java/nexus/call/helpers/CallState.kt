/*
 * Maps each local call state to its matching PublicCall participant state, and convert returns
 * that mapped value.
 */
package nexus.call.helpers

import nexus.core.methods.publicmethods.PublicCall

enum class CallState(val state: PublicCall.ParticipantState) {
    initiated(PublicCall.ParticipantState.INITIATED),
    ringing(PublicCall.ParticipantState.RINGING),
    connecting(PublicCall.ParticipantState.CONNECTING),
    /**
     * Names differ here: active maps to CONNECTED and hold to ONHOLD.
     */
    active(PublicCall.ParticipantState.CONNECTED),
    hold(PublicCall.ParticipantState.ONHOLD),
    ended(PublicCall.ParticipantState.ENDED);

    fun convert() = state
}
