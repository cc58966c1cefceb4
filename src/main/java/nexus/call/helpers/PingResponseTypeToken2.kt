/*
 * Same captured type as PingResponseTypeToken; PingResponseHandler decodes with this one.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.call.methods.requests.PingRequest
import nexus.core.methods.ResponseModel

class PingResponseTypeToken2 : TypeToken<ResponseModel<PingRequest.Response>>()
