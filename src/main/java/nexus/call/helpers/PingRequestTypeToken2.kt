/*
 * Holds the same captured type as PingRequestTypeToken, RequestModel<PingRequest.Params>, as a
 * separate class.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.call.methods.requests.PingRequest
import nexus.core.methods.RequestModel

class PingRequestTypeToken2 : TypeToken<RequestModel<PingRequest.Params>>()
