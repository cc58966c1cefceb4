/*
 * Holds the full generic descriptions response type so JSON adapters can decode it.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.descriptions.DescriptionsGet

class DescriptionsResponseType : TypeToken<ResponseModel<DescriptionsGet.Response>>()
