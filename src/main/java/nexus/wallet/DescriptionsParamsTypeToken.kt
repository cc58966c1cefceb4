/*
 * Subclassing TypeToken keeps RequestModel<DescriptionsGet.Params> available as a runtime generic
 * type.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.descriptions.DescriptionsGet

class DescriptionsParamsTypeToken : TypeToken<RequestModel<DescriptionsGet.Params>>() {

}
