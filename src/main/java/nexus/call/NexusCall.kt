/*
 * Keeps the client-side state of one call and turns the user's requests into CallAction values. It
 * also parses SDP text into media sections. Fields cover participants, local media flags and
 * tracks, timers, and negotiation flags such as the offer queue and answer markers. end, answer,
 * modify, modifyParticipants and info each wrap their arguments in a CallAction and pass it
 * through performAction to whatever actionHandler is installed. setSdp replaces mediaMap with the
 * result of parseSdp, which keys each media section by its mid. type and endpointId are lateinit,
 * so they must be assigned before setTitle or myEndpoint reads them.
 */
package nexus.call

import java.util.Timer
import kotlinx.coroutines.channels.SendChannel
import nexus.call.helpers.CallAction
import nexus.call.helpers.CallMemberObject
import nexus.call.helpers.CallMessage
import nexus.call.helpers.CallState
import nexus.call.helpers.CallType
import nexus.call.helpers.ModifyActions
import nexus.call.helpers.PeerDelegate
import nexus.call.helpers.getEndpointId
import nexus.call.methods.notifications.ByeNotify
import nexus.call.methods.requests.CallStatisticsSet
import nexus.call.utils.ProxyVideoSink
import nexus.core.NCPCore
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.util.Logger
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

class NexusCall(val id: String, callActor: SendChannel<CallMessage>) {
    lateinit var type: CallType
    var callActor: SendChannel<CallMessage> = callActor
    lateinit var endpointId: String
    var state: CallState = CallState.initiated
    var participants: ArrayList<CallMemberObject> = arrayListOf()
    var isFrontCamera = true
    var isLocalAudioEnabled = true
    var isLocalVideoEnabled = false
    var isLocalScreenEnabled = false
    var connectedAt: Long? = null
    var incoming = false
    var serverId: String? = null

    /**
     * Finds the participant whose id equals endpointId, or null if none matches. Reading it before
     * endpointId is assigned throws UninitializedPropertyAccessException.
     */
    val myEndpoint: CallMemberObject?
        get() {
            return participants.firstOrNull { it.id == endpointId }
        }

    /**
     * False both when this endpoint is not among the participants and when it is not a moderator.
     */
    val isMeModerator: Boolean
        get() {
            return myEndpoint?.isModerator() ?: false
        }

    // Internal
    internal var offerQueue: ArrayList<suspend () -> Unit> = arrayListOf()
    /**
     * Candidates gathered for later adding to or removing from the peer connection; the two lists
     * are kept separate so the two kinds stay apart.
     */
    internal var addIceCandidates: ArrayList<IceCandidate> = arrayListOf()
    internal var removeIceCandidates: ArrayList<IceCandidate> = arrayListOf()
    lateinit var peerConnection: PeerConnection
    internal var peerDelegate: PeerDelegate? = null
    internal var isOffering: Boolean = false
    internal var totalStats: ArrayList<CallStatisticsSet.Totals> = arrayListOf()
    internal var statsCandidates: ArrayList<CallStatisticsSet.LocalCandidate> = arrayListOf()
    internal var pingTimer: Timer? = null

    var localVideoTrack: VideoTrack? = null
    var localAudioTrack: AudioTrack? = null
    var localScreenTrack: VideoTrack? = null

    internal var sendIce: Boolean = false
    internal var renegotiate: Boolean = false
    var isSpeaker: Boolean = false
    internal var answerSent: Boolean = false
    internal var answerReceived: Boolean = false
    internal var statTimer: Timer? = null
    internal var ringingTimeout: Timer? = null
    var isCapturing: Boolean = false
    internal var actionHandler: (suspend (CallAction) -> Unit)? = null

    var mediaMap: HashMap<String, Media> = hashMapOf()

    var localRender: ProxyVideoSink? = ProxyVideoSink()

    /**
     * Each call takes the oldest queued offer off the queue and runs only that one. When the queue
     * is empty, it clears isOffering instead, so isOffering stays true while queued offers are
     * being worked through.
     */
    internal suspend fun processOffers() {
        if (offerQueue.size > 0) {
            val offer = offerQueue.removeFirst()
            offer()
        } else {
            isOffering = false
        }
    }

    /**
     * Matches participants by account id rather than by endpointId. If there is no current
     * account, currentId is null, and the first participant with a null account or accountId
     * matches.
     */
    fun findMe(): CallMemberObject? {
        val currentId = NCPCore.instance.currentAccount?.accountId
        return this.participants.firstOrNull { it.account?.accountId == currentId }
    }

    suspend fun end(byeReason: ByeNotify.DisconnectReason) {
        performAction(CallAction.end(this, byeReason))
    }

    suspend fun answer(audio: Boolean, video: Boolean) {
        performAction(CallAction.answer(this, audio, video))
    }

    suspend fun modify(actions: ModifyActions) {
        performAction(CallAction.modify(this, actions))
    }

    suspend fun modifyParticipants(
        kickAccountId: String?,
        addAccountAds: Array<String>?,
        muteAudioTracks: Array<PublicCall.AudioTrack>?,
        activeVideoTracks: Array<PublicCall.VideoTrack>?,
        pinnedEndpoints: Array<String>?,
        trackEndpointId: String? = null
    ) {
        performAction(
            CallAction.modifyParticipants(
                this,
                kickAccountId,
                addAccountAds,
                muteAudioTracks,
                activeVideoTracks,
                pinnedEndpoints,
                trackEndpointId
            )
        )
    }

    suspend fun info(
        dtmf: String?,
        text: String?,
    ) {
        performAction(
            CallAction.info(this, dtmf, text)
        )
    }

    /**
     * Does nothing while actionHandler is null, so any action requested before a handler is
     * installed is silently dropped.
     */
    internal suspend fun performAction(action: CallAction) {
        actionHandler?.invoke(action)
    }

    /**
     * For conference calls, rebuilds the type with the same channelId and the new title. The cast
     * holds because isConference is checked first. Other call types are left unchanged.
     */
    internal fun setTitle(title: String?) {
        if (type.isConference) {
            val channelId = (type as CallType.Conference).channelId
            type = CallType.Conference(channelId, title)
        }
    }

    @Throws(Exception::class)
    internal fun setTracks(tracks: Array<PublicCall.Track>?) {
        // Groups tracks by endpoint and replaces each matching participant's track list wholesale.
        // Groups with no matching participant are skipped. Participants absent from the array keep
        // their old tracks, and a null array changes nothing.
        tracks?.groupBy { it.getEndpointId() }?.forEach { (endpointId, tracks) ->
            participants.indexOfFirst { it.id == endpointId }.takeIf { it != -1 }?.let {
                participants[it].tracks = ArrayList(tracks)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    internal fun setSdp(sdp: String?) {
        // A null SDP keeps the current mediaMap.
        if (sdp == null) return
        try {
            // On a parse failure the error is logged and mediaMap keeps its previous value, not a
            // partial result.
            mediaMap = parseSdp(sdp)
        } catch (error: Exception) {
            Logger.log("CallModel:setSdp", error)
        }
    }

    internal fun enableSpeaker(enable: Boolean) {
        this.isSpeaker = enable
        // The flag is updated before the call manager is told, so it reflects the request even if
        // that call throws.
        getCallKit(NCPCore.instance).callManager.enableSpeaker(enable)
    }

    companion object {
        @Suppress("NestedBlockDepth", "LoopWithTooManyJumpStatements")
        @Throws(ParsingError::class)
        fun parseSdp(rawSdp: String): HashMap<String, Media> {
            val lines = rawSdp.split("\r\n")
            // Process the lines
            val mediaDescriptions: HashMap<String, Media> = hashMapOf()
            var mediaDescription: Media? = null
            for (line in lines) {
                // Skips empty lines, such as the one produced after a trailing CRLF.
                if (line.firstOrNull() == null) continue
                val key = line.substring(0, 1)
                // Drop the "x=" prefix
                val value = line.removeRange(0, 2)
                val components = ArrayList(value.split(" "))

                when (key) {
                    "a" -> {
                        // Example: "a=msid:s1 t1" gives value "msid:s1 t1" and components
                        // ["msid:s1","t1"]. The attributes then become ["msid","s1","t1"], so the
                        // name is "msid" and the remaining arguments are ["s1","t1"].
                        val attributes = ArrayList(components[0].split(":"))
                        components.removeFirstOrNull()
                        attributes.addAll(components)
                        if (attributes.size <= 0) {
                            throw ParsingError.unknownAttribute("Unknown media protocol in: " + components[0] + ")")
                        }
                        // Attribute lines seen before the first "m" line change nothing, because
                        // mediaDescription is still null.
                        when (attributes.removeFirst()) {
                            "recvonly" -> {
                                mediaDescription?.direction = Media.Direction.recvonly
                            }
                            "sendonly" -> {
                                mediaDescription?.direction = Media.Direction.sendonly
                            }
                            "sendrecv" -> {
                                mediaDescription?.direction = Media.Direction.sendrecv
                            }
                            "inactive" -> {
                                mediaDescription?.direction = Media.Direction.inactive
                            }
                            "stopped" -> {
                                mediaDescription?.direction = Media.Direction.stopped
                            }
                            "mid" -> {
                                // "a=mid:0" yields mid "0". A bare "a=mid" has no argument and
                                // raises unknownAttribute.
                                val mid = attributes.getOrNull(0)
                                    ?: throw ParsingError.unknownAttribute("Unknown mid in: " + value + ")")
                                mediaDescription?.mid = mid
                            }
                            "msid" -> {
                                // With two arguments, the first is the stream id and the second
                                // the track id. With one argument, only the track id is set.
                                if (attributes.getOrNull(1) != null) {
                                    val first = attributes.getOrNull(0)
                                        ?: throw ParsingError.unknownAttribute("Unknown mid in: " + components[0] + ")")
                                    mediaDescription?.trackID = attributes.getOrNull(1)
                                    mediaDescription?.streamID = first
                                } else if (attributes.getOrNull(0) != null) {
                                    mediaDescription?.trackID = attributes.getOrNull(0)
                                }
                            }
                            else -> {} // Ignore other attributes
                        }
                    }
                    "m" -> {
                        // A new "m" line closes the previous section. That section is stored only
                        // if it received a mid, and a repeated mid overwrites the earlier entry.
                        if (mediaDescription?.mid != null) {
                            mediaDescriptions[mediaDescription.mid!!] = mediaDescription
                        }
                        // Handle media line
                        if (components.size < 3) throw ParsingError.invalidLine("Invalid media description: $value")
                        val name = try {
                            // valueOf is case-sensitive, so only the lowercase names in MediaType
                            // are accepted; anything else becomes unknownAttribute.
                            Media.MediaType.valueOf(components[0])
                        } catch (tryError: Exception) {
                            throw ParsingError.unknownAttribute("Unknown media type or protocol in: $value")
                        }
                        // New sections start as sendrecv until a direction attribute overrides it.
                        val direction = Media.Direction.sendrecv
                        mediaDescription = Media(
                            type = name,
                            direction = direction,
                            streamID = null,
                            trackID = null,
                            mid = null,
                        )
                    }
                    else -> {} // Ignore other lines
                }
            }
            // Add the last media description if any
            if (mediaDescription?.mid != null) {
                mediaDescriptions[mediaDescription.mid!!] = mediaDescription
            }
            return mediaDescriptions
        }
    }

    /**
     * Mutable so the parser can fill in direction, ids and mid as attribute lines arrive after the
     * "m" line.
     */
    class Media(
        var type: MediaType,
        var direction: Direction,
        var streamID: String?,
        var trackID: String?,
        var mid: String?,
    ) {
        enum class Direction {
            sendrecv,
            recvonly,
            sendonly,
            inactive,
            stopped,
        }

        enum class MediaType {
            audio,
            video,
            application,
            data,
            control,
        }
    }

    /**
     * Each subclass keeps its message in text as well as passing it to Exception. parseSdp raises
     * invalidLine and unknownAttribute.
     */
    sealed class ParsingError(msg: String) : Exception(msg) {
        class missingRequiredField(val text: String) : ParsingError(text)

        class invalidCandidate(val text: String) : ParsingError(text)

        class invalidRepeatTimes(val text: String) : ParsingError(text)

        class invalidTiming(val text: String) : ParsingError(text)

        class invalidLine(val text: String) : ParsingError(text)

        class unknownAttribute(val text: String) : ParsingError(text)
    }
}
