/*
 * Captures RequestModel<DescriptionsGet.Params> as a runtime type for JSON adapter lookups.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.descriptions.DescriptionsGet

class DescriptionsSocketRequestToken : TypeToken<RequestModel<DescriptionsGet.Params>>() {}
