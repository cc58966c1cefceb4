/*
 * Captures ResponseModel<CallQualitySet.Response> as a runtime type; SetCallQualityResponseHandler
 * decodes with it.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.call.methods.requests.CallQualitySet
import nexus.core.methods.ResponseModel

class SetCallQualityResponseTypeToken : TypeToken<ResponseModel<CallQualitySet.Response>>()
