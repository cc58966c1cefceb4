/*
 * Captures RequestModel<PingRequest.Params> at runtime by subclassing Gson's TypeToken.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.call.methods.requests.PingRequest
import nexus.core.methods.RequestModel

class PingRequestTypeToken : TypeToken<RequestModel<PingRequest.Params>>()
