/*
 * Declares a generic type token for a descriptions request model sent over the socket.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.descriptions.DescriptionsGet

internal class SourceGetSocketRequestType :
    TypeToken<RequestModel<DescriptionsGet.Params>>()
