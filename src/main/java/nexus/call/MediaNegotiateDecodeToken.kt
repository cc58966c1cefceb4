/*
 * Captures ResponseModel<MediaNegotiateRequest.Response> as a runtime type, surviving generic
 * erasure, for decoding.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.MediaNegotiateRequest
import nexus.core.methods.ResponseModel

class MediaNegotiateDecodeToken : TypeToken<ResponseModel<MediaNegotiateRequest.Response>>()
