/*
 * Captures the same generic candidate-update request type as CandidateRequestType, in a separate
 * class.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.CandidateUpdateRequest
import nexus.core.methods.RequestModel

internal class CandidateRequestTypeAgain:TypeToken<RequestModel<CandidateUpdateRequest.Params>>()
