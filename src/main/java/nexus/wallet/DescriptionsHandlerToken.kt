package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.descriptions.DescriptionsGet

/**
 * @suppress
 */
class DescriptionsHandlerToken : TypeToken<ResponseModel<DescriptionsGet.Response>>()
