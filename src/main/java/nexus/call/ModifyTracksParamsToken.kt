/*
 * Keeps RequestModel<ModifyTracksRequest.Params> as a full runtime type for a JSON adapter.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.ModifyTracksRequest
import nexus.core.methods.RequestModel

internal class ModifyTracksParamsToken: TypeToken<RequestModel<ModifyTracksRequest.Params>>()
