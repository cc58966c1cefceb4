package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.transfer.IntentTransferCancel

/**
 * Generic Types Reflection from nexus.wallet.methods.intent.transfer.IntentTransferCancel.Params
 *
 * EXTENDS: TypeToken<RequestModel<Params>>
 *
 * RequestModel<Params>
 */
class CancelRequestTypeTokenAlt: TypeToken<RequestModel<IntentTransferCancel.Params>>()
