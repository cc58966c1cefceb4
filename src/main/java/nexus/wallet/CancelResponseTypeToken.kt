package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.transfer.IntentTransferCancel

/**
 * Generic Types Reflection from nexus.wallet.methods.intent.transfer.IntentTransferCancel.Response
 *
 * EXTENDS: TypeToken<ResponseModel<Response>>
 *
 * ResponseModel<Response>
 */
class CancelResponseTypeToken: TypeToken<ResponseModel<IntentTransferCancel.Response>>()
