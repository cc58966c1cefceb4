/*
 * Keeps the generic type ResponseModel of CallQualitySet.Response available at runtime for
 * decoding.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.call.methods.requests.CallQualitySet
import nexus.core.methods.ResponseModel

class SetCallQualityResponseToken: TypeToken<ResponseModel<CallQualitySet.Response>>()
