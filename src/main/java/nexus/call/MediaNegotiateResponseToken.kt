/*
 * Captures ResponseModel<MediaNegotiateRequest.Response> at runtime, the same type as
 * MediaNegotiateDecodeToken.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.MediaNegotiateRequest
import nexus.core.methods.ResponseModel

class MediaNegotiateResponseToken : TypeToken<ResponseModel<MediaNegotiateRequest.Response>>()
