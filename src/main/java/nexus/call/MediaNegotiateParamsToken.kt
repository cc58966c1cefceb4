/*
 * Captures RequestModel<MediaNegotiateRequest.Params> as a runtime type, surviving generic
 * erasure, for JSON conversion.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.MediaNegotiateRequest
import nexus.core.methods.RequestModel

class MediaNegotiateParamsToken : TypeToken<RequestModel<MediaNegotiateRequest.Params>>()
