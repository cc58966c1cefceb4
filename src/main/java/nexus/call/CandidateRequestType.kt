/*
 * Captures the generic request type with candidate-update params for JSON conversion.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.CandidateUpdateRequest
import nexus.core.methods.RequestModel

internal class CandidateRequestType:TypeToken<RequestModel<CandidateUpdateRequest.Params>>()
