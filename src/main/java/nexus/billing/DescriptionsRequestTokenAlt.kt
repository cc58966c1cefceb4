/*
 * Holds the same run-time type capture of RequestModel<GetDescriptions.Params> as
 * DescriptionsRequestToken, under a separate class.
 */
package nexus.billing

import com.google.gson.reflect.TypeToken

import nexus.billing.methods.requests.GetDescriptions
import nexus.core.methods.RequestModel

class DescriptionsRequestTokenAlt : TypeToken<RequestModel<GetDescriptions.Params>>()
