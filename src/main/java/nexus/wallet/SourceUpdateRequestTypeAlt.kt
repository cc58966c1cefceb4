/*
 * Captures the same generic type, RequestModel<DescriptionsGet.Params>, as a separate TypeToken
 * subclass.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.descriptions.DescriptionsGet

internal class SourceUpdateRequestTypeAlt: TypeToken<RequestModel<DescriptionsGet.Params>>()
