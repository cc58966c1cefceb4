package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.IntentCancel

/**
 * The TypeToken subclass keeps the generic request type available at runtime.
 */
class IntentCancelRequestToken : TypeToken<RequestModel<IntentCancel.Params>>()
