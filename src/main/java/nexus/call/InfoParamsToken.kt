/*
 * Keeps the generic type RequestModel<InfoRequest.Params> available at runtime for JSON adapters.
 */
package nexus.call

import com.google.gson.reflect.TypeToken
import nexus.call.methods.requests.InfoRequest
import nexus.core.methods.RequestModel

internal class InfoParamsToken: TypeToken<RequestModel<InfoRequest.Params>>()
