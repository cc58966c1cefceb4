package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.transfer.IntentTransferReject

/**
 * Generic Types Reflection from nexus.wallet.methods.intent.transfer.IntentTransferReject.Response
 *
 * EXTENDS: TypeToken<ResponseModel<Response>>
 *
 * ResponseModel<Reject.Response>
 */
class RejectResponseTypeToken: TypeToken<ResponseModel<IntentTransferReject.Response>>()
