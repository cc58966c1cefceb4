/*
 * Captures the generic type RequestModel<IntentSourceRegister.Params> as a reflectable Type.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.source.IntentSourceRegister

class IntentSourceRegisterRequestToken: TypeToken<RequestModel<IntentSourceRegister.Params>>()
