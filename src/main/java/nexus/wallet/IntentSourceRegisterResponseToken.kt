/*
 * Captures the generic type ResponseModel<IntentSourceRegister.Response> as a reflectable Type for
 * decoding replies.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.source.IntentSourceRegister

class IntentSourceRegisterResponseToken: TypeToken<ResponseModel<IntentSourceRegister.Response>>()
