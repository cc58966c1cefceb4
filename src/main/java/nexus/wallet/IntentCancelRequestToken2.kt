/*
 * Captures the generic type RequestModel<IntentCancel.Params> at runtime for JSON adapters.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.IntentCancel

class IntentCancelRequestToken2 : TypeToken<RequestModel<IntentCancel.Params>>()
