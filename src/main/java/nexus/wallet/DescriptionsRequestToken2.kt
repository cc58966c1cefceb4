package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.descriptions.DescriptionsGet

/**
 * @suppress
 */
class DescriptionsRequestToken2 : TypeToken<RequestModel<DescriptionsGet.Params>>()
