/*
 * Captures the same RequestModel<MediaNegotiateRequest.Params> runtime type as
 * MediaNegotiateParamsToken.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.MediaNegotiateRequest
import nexus.core.methods.RequestModel

class MediaNegotiateRetryParamsToken : TypeToken<RequestModel<MediaNegotiateRequest.Params>>()
