/*
 * Keeps the generic type RequestModel of CallQualitySet.Params available at runtime for
 * serialization.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.call.methods.requests.CallQualitySet
import nexus.core.methods.RequestModel

class SetCallQualityParamsToken: TypeToken<RequestModel<CallQualitySet.Params>>()
