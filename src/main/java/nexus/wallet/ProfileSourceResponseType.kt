/*
 * Captures ResponseModel<DescriptionsGet.Response> as a TypeToken; ProfileSourceResponseHandler
 * uses its type to look up its JSON adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.descriptions.DescriptionsGet

class ProfileSourceResponseType: TypeToken<ResponseModel<DescriptionsGet.Response>>()
