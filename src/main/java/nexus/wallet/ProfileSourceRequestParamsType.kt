/*
 * Captures the generic type RequestModel<DescriptionsGet.Params> as a TypeToken, so its type
 * parameter survives at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.descriptions.DescriptionsGet

class ProfileSourceRequestParamsType: TypeToken<RequestModel<DescriptionsGet.Params>>()
