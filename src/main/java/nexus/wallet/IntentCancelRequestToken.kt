/*
 * Subclassing Gson's TypeToken keeps RequestModel<IntentCancel.Params> with its type argument
 * available at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.IntentCancel

internal class IntentCancelRequestToken : TypeToken<RequestModel<IntentCancel.Params>>()
