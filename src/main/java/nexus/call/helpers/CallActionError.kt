/*
 * Lists the failure causes a failed CallAction carries, spanning permissions, network and WebRTC
 * faults, call state, moderation, and routing or account conditions.
 */
package nexus.call.helpers

/**
 * Ordinals follow declaration order, so inserting an entry shifts every later ordinal.
 */
enum class CallActionError {
	notSupportedCallType,
	permissionForMic,
	permissionForVideo,
	networkTimeout,
	serverError,
	webrtcError,
	webrtcConnectionFailed,
	callIdNotFound,
	endpointNotFound,
	unauthorizedAccessToCall,
	callAlreadyEnded,
	callAlreadyAnswered,
	maxConnectedUsers,
	muteParticipantPermission,
	addParticipantPermission,
	kickParticipantPermission,
	privacyNotAllowed,
	kickedByModerator,
	noAnswer,
	notRoute,
	insufficientFunds,
	routeServiceUnavailable,
	routeServerInternalError,
	noDIDNumberRegistered,
	documentsNotYetApproved,
	documentsNotProvided,
	documentsRejected,
	channelReqError,
	noActivePlanForDestination,
	noRouteForThisPlan,
	mediaNegotiateError
}
