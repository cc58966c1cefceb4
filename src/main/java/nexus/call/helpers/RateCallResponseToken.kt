/*
 * Keeps ResponseModel of CallQualityGet.Response reflectable at runtime despite type erasure.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.call.methods.requests.CallQualityGet
import nexus.core.methods.ResponseModel

class RateCallResponseToken: TypeToken<ResponseModel<CallQualityGet.Response>>()
