/*
 * Captures the same RequestModel<ModifyRequest.Params> runtime type as ModifyParamsToken.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.ModifyRequest
import nexus.core.methods.RequestModel

class ModifyRetryParamsToken : TypeToken<RequestModel<ModifyRequest.Params>>()
