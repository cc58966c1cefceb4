/*
 * Captures ResponseModel<GetDescriptions.Response> as a run-time type used when decoding the HTTP
 * response body.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.GetDescriptions
import nexus.core.methods.ResponseModel

class DescriptionsResponseToken : TypeToken<ResponseModel<GetDescriptions.Response>>()
