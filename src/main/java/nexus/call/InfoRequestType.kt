/*
 * Captures RequestModel<InfoRequest.Params> as a runtime Type for decoding info requests.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.InfoRequest
import nexus.core.methods.RequestModel

class InfoRequestType: TypeToken<RequestModel<InfoRequest.Params>>()
