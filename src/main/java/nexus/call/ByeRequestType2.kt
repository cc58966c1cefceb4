/*
 * A second token with the same captured RequestModel<ByeRequest.Params> type.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.ByeRequest
import nexus.core.methods.RequestModel

class ByeRequestType2 : TypeToken<RequestModel<ByeRequest.Params>>()
