/*
 * Gson TypeToken subclass exposing RequestModel<IntentGet.Params> with its type argument at
 * runtime through getType().
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.IntentGet

internal class IntentGetRequestToken : TypeToken<RequestModel<IntentGet.Params>>()
