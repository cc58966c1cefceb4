package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.profile.IntentProfileSourceRemove

/**
 * A Gson type token that keeps the generic RequestModel type of IntentProfileSourceRemove.Params
 * available at runtime.
 */
internal open class ProfileSourceRemoveRequestType : TypeToken<RequestModel<IntentProfileSourceRemove.Params>>()
