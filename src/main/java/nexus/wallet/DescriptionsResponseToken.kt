/*
 * Captures ResponseModel<DescriptionsGet.Response> as a runtime type for decoding replies despite
 * erasure.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.descriptions.DescriptionsGet

class DescriptionsResponseToken : TypeToken<ResponseModel<DescriptionsGet.Response>>() {}
