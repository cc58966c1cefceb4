package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.IntentCancel

/**
 * Subclassing keeps the ResponseModel<IntentCancel.Response> type arguments readable at runtime.
 * It supplies that type to the adapters in IntentCancelCallback and IntentCancelNetworkCallback.
 */
internal class IntentCancelResponseToken : TypeToken<ResponseModel<IntentCancel.Response>>()
