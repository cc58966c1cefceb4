/*
 * Anonymous-style TypeToken subclass that preserves ResponseModel<DescriptionsGet.Response> at
 * runtime despite generic type erasure.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.descriptions.DescriptionsGet

class DescriptionsResponseTypeToken : TypeToken<ResponseModel<DescriptionsGet.Response>>() {

}
