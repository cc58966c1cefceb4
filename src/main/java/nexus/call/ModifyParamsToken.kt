/*
 * Captures RequestModel<ModifyRequest.Params> as a runtime type, surviving generic erasure.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.ModifyRequest
import nexus.core.methods.RequestModel

class ModifyParamsToken : TypeToken<RequestModel<ModifyRequest.Params>>()
