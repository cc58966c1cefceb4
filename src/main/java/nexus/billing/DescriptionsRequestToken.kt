/*
 * Captures RequestModel<GetDescriptions.Params> as a run-time type for JSON conversion of the
 * request.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.GetDescriptions
import nexus.core.methods.RequestModel

class DescriptionsRequestToken : TypeToken<RequestModel<GetDescriptions.Params>>()
