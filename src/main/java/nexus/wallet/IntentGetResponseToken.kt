/*
 * Subclassing Gson's TypeToken lets IntentGetNetworkCallback look up an adapter for
 * ResponseModel<IntentGet.Response>.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.IntentGet

internal class IntentGetResponseToken : TypeToken<ResponseModel<IntentGet.Response>>()
