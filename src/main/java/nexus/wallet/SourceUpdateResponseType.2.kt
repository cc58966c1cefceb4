package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.descriptions.DescriptionsGet

/**
 * Keeps the generic response type at runtime for the JSON adapter.
 */
internal class SourceUpdateResponseType : TypeToken<ResponseModel<DescriptionsGet.Response>?>() {
}
