/*
 * Gson TypeToken subclass that keeps RequestModel<IntentGet.Params> readable at runtime, the same
 * type as IntentGetRequestToken.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.IntentGet

internal class IntentGetParamsToken : TypeToken<RequestModel<IntentGet.Params>>()
