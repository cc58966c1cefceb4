package nexus.call.helpers

import nexus.call.methods.requests.CallQualityGet

/**
 * Carries a call-quality rating with its call, endpoint and duration.
 */
class RateCallStruct(
    val callQuality: CallQualityGet.CallQuality,
    val callId: String,
    val endpointId: String,
    val duration: Long
)
