package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.IntentCancel

/**
 * Supplies the full generic response type to the adapter in IntentCancelCallback.
 */
class IntentCancelResponseToken : TypeToken<ResponseModel<IntentCancel.Response>>()
