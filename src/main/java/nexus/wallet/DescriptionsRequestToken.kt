package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.descriptions.DescriptionsGet

/**
 * Captures RequestModel<DescriptionsGet.Params> so the generic argument survives erasure.
 *
 * @suppress
 */
class DescriptionsRequestToken : TypeToken<RequestModel<DescriptionsGet.Params>>()
