/*
 * Holds the full generic intent-cancel response type so JSON adapters can decode it.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.IntentCancel

class IntentCancelResponseType : TypeToken<ResponseModel<IntentCancel.Response>>()
