/*
 * Subclassing Gson's TypeToken keeps ResponseModel<IntentCancel.Response> readable at runtime for
 * IntentCancelDecodeHandler.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.IntentCancel

internal class IntentCancelDecodeResponseToken : TypeToken<ResponseModel<IntentCancel.Response>>()
