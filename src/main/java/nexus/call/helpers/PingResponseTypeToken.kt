/*
 * Captures ResponseModel<PingRequest.Response> as a runtime type; PingCallback passes it to the
 * JSON adapter.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.call.methods.requests.PingRequest
import nexus.core.methods.ResponseModel

class PingResponseTypeToken : TypeToken<ResponseModel<PingRequest.Response>>()
