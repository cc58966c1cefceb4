package nexus.call.helpers

import android.content.Context
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.call.CallManager
import nexus.call.NexusCall
import nexus.chat.models.ChannelObject
import nexus.contact.models.AccountContactEntity
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.models.AccountObject
import nexus.core.util.Logger
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer

/**
 * Builds the member list, reusing members already on the call so their loaded account is kept.
 * Participants with neither an account ID nor a phone number are left out. Resumes once with the
 * channel title (or null) and the members in input order.
 */
suspend fun CallManager.getMembers(
    call: NexusCall,
    participants: List<PublicCall.CallParticipant>,
    conferenceChannelId: String?
): Pair<String?, ArrayList<CallMemberObject>> = suspendCancellableCoroutine { obs ->
    core.database.run {
        val members = ArrayList<CallMemberObject>()
        // Only the conference channel title is reported as the group name
        var groupName : String? = null
        for (participant in participants) {
            var member = call.participants.firstOrNull {
                it.id == participant.id
            }

            if (member == null) {
                member = CallMemberObject(participant.id, participant.phoneNumber, null)
            }

            // An account ID takes priority over a phone number; the number lookup runs only when
            // there is no account ID.
            if (participant.accountID != null) {

                // A known name counts only if it belongs to the same account ID; otherwise the
                // account is reloaded, falling back to an object holding just the ID.
                val knownName = if (member.account != null && member.account?.accountId == participant.accountID) {
                    member.account?.firstName
                }else null

                if(knownName == null){
                    member.account = AccountObject.findBy(
                        this,
                        participant.accountID!!
                    ) ?: AccountObject(accountId = participant.accountID!!)
                }

                member.mergeNew(participant)
                members.add(member)

            }else if (participant.phoneNumber != null){
                val knownName = if (member.account != null) {
                    member.account?.firstName
                }else null
                // The number lookup may find nothing, leaving the member with no account.
                if(knownName == null){
                    member.account = AccountContactEntity.findByNumber(
                        this,
                        participant.phoneNumber!!
                    )
                }

                member.mergeNew(participant)
                members.add(member)
            }
        }
        // A null ID, a missing channel or a missing title all leave groupName null.
        conferenceChannelId?.let { id ->
            ChannelObject.findByChannelId(this, id)?.title?.let {
                groupName = it
            }
        }


        obs.resume(Pair(groupName, members))
    }
}

private fun CallManager.createVideoCapturer(context: Context?): VideoCapturer? {
    val videoCapturer: VideoCapturer? =
        if (context != null && Camera2Enumerator.isSupported(context)) {
            createCameraCapturer(Camera2Enumerator(context))
        } else {
            createCameraCapturer(Camera1Enumerator(true))
        }
    if (videoCapturer == null) {
        Logger.log(TAG, "createVideoCapturer: Failed to open camera")
    }
    return videoCapturer
}

private fun createCameraCapturer(enumerator: CameraEnumerator): VideoCapturer? {
    val deviceNames = enumerator.deviceNames

    // Try using the front facing camera
    for (deviceName in deviceNames) {
        if (enumerator.isFrontFacing(deviceName)) {
            // A device whose capturer cannot be created is skipped instead of ending the search.
            return enumerator.createCapturer(deviceName, null) ?: continue
        }
    }

    // Try using the back facing camera
    for (deviceName in deviceNames) {
        if (!enumerator.isFrontFacing(deviceName)) {
            return enumerator.createCapturer(deviceName, null) ?: continue
        }
    }

    // Unable to find any camera
    return null
}


/**
 * Failure resumes with false rather than throwing, so callers must check the result. Only the set
 * callbacks resume.
 */
suspend fun PeerConnection.setRemoteSdp(
    sdp: SessionDescription
): Boolean = suspendCancellableCoroutine { observer ->
    setRemoteDescription(object : SdpObserver{
        override fun onCreateSuccess(p0: SessionDescription?) {

        }

        override fun onSetSuccess() {
            observer.resume(true)
        }

        override fun onCreateFailure(p0: String?) {

        }

        override fun onSetFailure(p0: String?) {
            Log.e("PeerConnection", "setRemoteSdp: onSetFailure: ${p0}")
            observer.resume(false)
        }

    },sdp)
}
suspend fun PeerConnection.setLocalSdp(
    sdp: SessionDescription
): Boolean = suspendCancellableCoroutine { observer ->
    setLocalDescription(object : SdpObserver{
        override fun onCreateSuccess(p0: SessionDescription?) {

        }

        override fun onSetSuccess() {
            observer.resume(true)
        }

        override fun onCreateFailure(p0: String?) {

        }

        override fun onSetFailure(p0: String?) {
            // The logged type shows whether an offer or an answer was rejected.
            Log.e("PeerConnection", "setLocalSdp: onSetFailure: ${p0}, ${sdp.type}")
            observer.resume(false)
        }

    },sdp)


}
/**
 * Resumes with null when the answer cannot be created. Only the create callbacks resume.
 */
suspend fun PeerConnection.getAnswer(media: MediaConstraints): SessionDescription? = suspendCancellableCoroutine { obs ->
    createAnswer(object : SdpObserver{
        override fun onCreateSuccess(p0: SessionDescription) {
            obs.resume(p0)
        }

        override fun onCreateFailure(p0: String?) {
            Log.e("PeerConnection", "onCreateFailure:getAnswer ${p0}")

            obs.resume(null)
        }

        override fun onSetSuccess() {

        }

        override fun onSetFailure(p0: String?) {

        }


    },media)
}
/**
 * Resumes with null when the offer cannot be created, as getAnswer does.
 */
suspend fun PeerConnection.getOffer(media: MediaConstraints): SessionDescription? = suspendCancellableCoroutine { obs ->
    createOffer(object : SdpObserver{
        override fun onCreateSuccess(p0: SessionDescription) {
            obs.resume(p0)
        }

        override fun onCreateFailure(p0: String?) {
            Log.e("PeerConnection", "onCreateFailure:getOffer ${p0}")
            obs.resume(null)
        }

        override fun onSetSuccess() {

        }

        override fun onSetFailure(p0: String?) {

        }


    },media)
}
