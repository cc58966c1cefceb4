/*
 * Captures ResponseModel<DescriptionsGet.Response> as a runtime Type, which SourceUpdateCallback
 * uses to build its decoding adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.descriptions.DescriptionsGet

internal class SourceUpdateResponseType: TypeToken<ResponseModel<DescriptionsGet.Response>>()
