/*
 * Captures the generic candidate-update response type so its Response payload can be decoded.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.CandidateUpdateRequest
import nexus.core.methods.ResponseModel

internal class CandidateResponseType:TypeToken<ResponseModel<CandidateUpdateRequest.Response>>()
