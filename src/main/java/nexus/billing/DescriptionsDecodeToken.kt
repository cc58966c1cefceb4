/*
 * Captures ResponseModel<GetDescriptions.Response> as a run-time type for the JSON adapter used in
 * decoding.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.GetDescriptions
import nexus.core.methods.ResponseModel

class DescriptionsDecodeToken : TypeToken<ResponseModel<GetDescriptions.Response>>()
