/*
 * Describes the message that reports the end of a call. It is a notification object fixed to the
 * method name "call.notify.bye" at version 1.0, and its Params name the endpoint and the call and
 * may carry a DisconnectReason. DisconnectReason pairs a readable label with a numeric code, and
 * its companion holds one shared preset for each listed cause. A sender builds a ByeNotify,
 * assigns params and may pick a preset reason. Params must be assigned before anything reads it.
 */
package nexus.call.methods.notifications

import nexus.core.methods.EndpointNotificationType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
/**
 * A notification sent when a call ends.
 */
class ByeNotify : EndpointNotificationType<ByeNotify.Params> {
    /**
     * Starts as null, and nothing in this class assigns it.
     */
    override var id: String? = null
    /**
     * Has no default, so reading params before assigning it throws
     * UninitializedPropertyAccessException; every ByeNotify needs params set before it is read.
     */
    override lateinit var params: Params
    override var version: Double = 1.0
    /**
     * This method name marks the object as the bye notification; CandidateUpdateNotify puts
     * "call.notify.candidateUpdate" in the same slot.
     */
    override var method: String = "call.notify.bye"

    /**
     * Both properties are var, and the class overrides neither equals nor hashCode. Two instances
     * with the same label and code are therefore not == to each other, so compare code or reason
     * rather than the instance when checking a received reason.
     */
    class DisconnectReason(var reason: String, var code: Int) {

        /**
         * Each preset is a single shared instance. Because reason and code are mutable, setting
         * normal.code = 0 would change the value for every caller that uses that preset.
         */
        companion object {
            /**
             * Params.reason defaults to null rather than to this code-0 preset, so a bye without a
             * cause carries no reason at all.
             */
            val unknown = DisconnectReason("Unknown Reason", 0)
            val unallocatedNumber = DisconnectReason("Unallocated Number", 1)
            val noRouteToNetwork = DisconnectReason("No Route To Network", 2)
            val noRouteToDestination = DisconnectReason("No Route To Destination", 3)
            val channelUnacceptable = DisconnectReason("Channel Unacceptable", 6)
            val callAwardedDelivered = DisconnectReason("Call Awarded Delivered", 7)
            val answeredElsewhere = DisconnectReason("Answered Elsewhere", 8)
            val billingRejected = DisconnectReason("Billing Rejected", 9)
            val paymentRequired = DisconnectReason("Payment Required", 10)
            val identityVerificationRequired =
                DisconnectReason("Identity Verification Required", 11)
            val privacyRejected = DisconnectReason("Privacy settings rejected", 12)
            val normal = DisconnectReason("Normal Clearing", 16)
            val busy = DisconnectReason("User Busy", 17)
            val noUserResponse = DisconnectReason("No User Response", 18)
            val noAnswer = DisconnectReason("No Answer", 19)
            val subscriberAbsent = DisconnectReason("Subscriber Absent", 20)
            val callRejected = DisconnectReason("Call Rejected", 21)
            val numberChanged = DisconnectReason("Number Changed", 22)
            val redirectToNewDestination = DisconnectReason("Redirect To New Destination", 23)
            val exchangeRoutingError = DisconnectReason("Exchange Routing Error", 25)
            val destinationOutOfOrder = DisconnectReason("Destination Out Of Order", 27)
            val invalidNumberFormat = DisconnectReason("Invalid Number Format", 28)
            val facilityRejected = DisconnectReason("Facility Rejected", 29)
            val responseToStatusInquiry = DisconnectReason("Response To Status Inquiry", 30)
            val normalUnspecified = DisconnectReason("Normal Unspecified", 31)
            val noCircuitChannelAvailable = DisconnectReason("No Circuit Channel Available", 34)
            val networkOutOfOrder = DisconnectReason("Network Out Of Order", 38)
            val temporaryFailure = DisconnectReason("Temporary Failure", 41)
            val switchingEquipmentCongestion =
                DisconnectReason("Switching Equipment Congestion", 42)
            val accessInformationDiscarded = DisconnectReason("Access Information Discarded", 43)
            val requestedCircuitChannelNotAvailable =
                DisconnectReason("Requested Circuit Channel Not Available", 44)
            val resourcesUnavailableUnspecified =
                DisconnectReason("Resources Unavailable Unspecified", 47)
            val facilityNotSubscribed = DisconnectReason("Facility Not Subscribed", 50)
            val outgoingCallsBarred = DisconnectReason("Outgoing Calls Barred", 52)
            val incomingCallsBarred = DisconnectReason("Incoming Calls Barred", 54)
            val bearerCapabilityNotAuthorized =
                DisconnectReason("Bearer Capability Not Authorized", 57)
            val bearerCapabilityNotPresentlyAvailable =
                DisconnectReason("Bearer Capability Not Presently Available", 58)
            val serviceOrOptionNotAvailableUnspecified =
                DisconnectReason("Service Or Option Not Available Unspecified", 63)
            val bearerServiceNotImplemented = DisconnectReason("Bearer Service Not Implemented", 65)
            val channelNotImplemented = DisconnectReason("Channel Not Implemented", 66)
            val requestedFacilityNotImplemented =
                DisconnectReason("Requested Facility Not Implemented", 69)
            val serviceNotImplemented = DisconnectReason("Service Not Implemented", 79)
            val invalidCallReference = DisconnectReason("Invalid Call Reference", 81)
            val incompatibleDestination = DisconnectReason("Incompatible Destination", 88)
            val invalidTransitNetworkSelection =
                DisconnectReason("Invalid Transit Network Selection", 91)
            val invalidMessageUnspecified = DisconnectReason("Invalid Message Unspecified", 95)
            val mandatoryInformationElementMissing =
                DisconnectReason("Mandatory Information Element Missing", 96)
            val messageTypeNonExistentOrNotImplemented =
                DisconnectReason("Message Type Non Existent Or Not Implemented", 97)
            val messageNotCompatibleWithCallState =
                DisconnectReason("Message Not Compatible With Call State", 98)
            val informationElementNonExistentOrNotImplemented =
                DisconnectReason("Information Element Non Existent Or Not Implemented", 99)
            val invalidInformationElementContents =
                DisconnectReason("Invalid Information Element Contents", 100)
            val messageNotCompatibleWithProtocolState =
                DisconnectReason("Message Not Compatible With Protocol State", 101)
            val recoveryOnTimerExpiry = DisconnectReason("Recovery On Timer Expiry", 102)
            val parameterNonExistentOrNotImplementedPassedOn =
                DisconnectReason("Parameter Non Existent Or Not Implemented Passed On", 103)
            val invalidParameterContents = DisconnectReason("Invalid Parameter Contents", 106)
            val unspecifiedProtocolError = DisconnectReason("Unspecified Protocol Error", 111)
            val interworkingUnspecified = DisconnectReason("Interworking Unspecified", 127)
            /**
             * Shares code 487 with destinationCancel, so the code alone cannot tell the two apart;
             * only the label text differs.
             */
            val originatorCancel = DisconnectReason("Originator Cancel", 487)
            val destinationCancel = DisconnectReason("Destination Cancel", 487)
            /**
             * Codes from here on are 500 or above, while every entry before originatorCancel is at
             * most 127.
             */
            val systemCrash = DisconnectReason("Crash", 500)
            val systemShutdown = DisconnectReason("Shutdown", 501)
            val loseRace = DisconnectReason("Lose Race", 502)
            val managerRequest = DisconnectReason("Manager Request", 503)
            val blindTransfer = DisconnectReason("Blind Transfer", 504)
            val attendedTransfer = DisconnectReason("Attended Transfer", 505)
            /**
             * This label contains a comma, so splitting reason text on commas would break it into
             * two pieces.
             */
            val pickup = DisconnectReason("Pickup, intercepted", 605)
            val userNotRegistered = DisconnectReason("User Not Registered", 606)
            val progressTimeout = DisconnectReason("Progress Timeout", 607)
            val gatewayTimeout = DisconnectReason("Gateway Timeout", 609)
        }
    }


    /**
     * endpointID and callID have no defaults, so every instance must supply them, while reason may
     * stay null. Like the other notification parameter types, Params extends NetworkObject.
     */
    @Serializable
    class Params(
        // The ID of the endpoint from which the call was sent from.
        var endpointID: String,

        // The ID to identify the peer connection for.
        var callID: String,

        // The reason why the call disconnected.
        var reason: DisconnectReason? = null
    ) : NetworkObject()
}
