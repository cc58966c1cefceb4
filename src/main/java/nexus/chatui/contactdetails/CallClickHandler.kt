/*
 * Handles a click on a call entry by starting a new call of the same kind through the fragment.
 * Calls that involve a phone network number redial that number, peer-to-peer calls reuse the
 * fragment's current account, and every other call type is ignored.
 */
package nexus.chatui.contactdetails

import android.view.View
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicCall

internal class CallClickHandler(
    private val call: PublicCall,
    private val fragment: ContactDetailsFragment
) : Function1<View, Unit> {

    override fun invoke(p1: View) {
        when (call.type) {
            // Both directions redial outward, so an incoming PSDN2peer call is returned as
            // peer2PSDN. If the first other participant has no phone number, the click does
            // nothing.
            PublicCall.CallType.PSDN2peer, PublicCall.CallType.peer2PSDN -> {
                // The other party is the first participant that is not the current account.
                val number = call.participants.find { participant ->
                    participant.accountID != NCPCore.instance.currentAccount?.accountId
                }?.phoneNumber
                if (number != null) {
                    fragment.call(
                        PublicCall.CallType.peer2PSDN,
                        fragment.viewModel.account.value,
                        number,
                        call.isVideo()
                    )
                }
            }

            PublicCall.CallType.peer2peer -> {
                val caller = fragment.viewModel.account.value
                // Unlike the phone branch, this branch needs a non-null account and passes no
                // number.
                if (caller != null) {
                    fragment.call(
                        PublicCall.CallType.peer2peer,
                        caller,
                        null,
                        call.isVideo()
                    )
                }
            }

            else -> Unit
        }
    }
}
