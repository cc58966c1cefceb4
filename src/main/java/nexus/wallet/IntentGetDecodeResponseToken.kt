/*
 * Subclassing Gson's TypeToken keeps ResponseModel<IntentGet.Response> readable at runtime; it is
 * the same type as IntentGetResponseToken.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.IntentGet

internal class IntentGetDecodeResponseToken : TypeToken<ResponseModel<IntentGet.Response>>()
