/*
 * Captures the generic type RequestModel<DescriptionsGet.Params> so it is available at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.descriptions.DescriptionsGet

internal class SourceUpdateRequestType: TypeToken<RequestModel<DescriptionsGet.Params>>()
