/*
 * Captures the generic type ResponseModel<IntentCancel.Response> at runtime for JSON adapters.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.IntentCancel

class IntentCancelResponseToken2 : TypeToken<ResponseModel<IntentCancel.Response>>()
