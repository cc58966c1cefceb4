/*
 * Declares the generic type token used to encode a descriptions request model.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.descriptions.DescriptionsGet

internal class SourceGetDescriptionsRequestType :
    TypeToken<RequestModel<DescriptionsGet.Params>>()
