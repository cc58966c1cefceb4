/*
 * Captures RequestModel<CallQualitySet.Params> as a runtime generic type by subclassing Gson's
 * TypeToken.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.call.methods.requests.CallQualitySet
import nexus.core.methods.RequestModel

class SetCallQualityRequestTypeToken : TypeToken<RequestModel<CallQualitySet.Params>>()
