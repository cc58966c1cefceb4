/*
 * Declares the generic type token used to decode a descriptions response model.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.descriptions.DescriptionsGet

internal class SourceGetDescriptionsResponseType : TypeToken<ResponseModel<DescriptionsGet.Response>>()
