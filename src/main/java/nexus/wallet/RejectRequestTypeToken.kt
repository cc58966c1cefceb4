package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.transfer.IntentTransferReject

/**
 * Generic Types Reflection from nexus.wallet.methods.intent.transfer.IntentTransferReject.Params
 *
 * EXTENDS: TypeToken<RequestModel<Params>>
 *
 * RequestModel<Params>
 */
class RejectRequestTypeToken: TypeToken<RequestModel<IntentTransferReject.Params>>()
