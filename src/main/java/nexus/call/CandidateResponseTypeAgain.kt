/*
 * The same generic candidate-update response type as CandidateResponseType, used by the response
 * handler.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.CandidateUpdateRequest
import nexus.core.methods.ResponseModel

internal class CandidateResponseTypeAgain:TypeToken<ResponseModel<CandidateUpdateRequest.Response>>()
