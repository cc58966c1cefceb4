package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.profile.IntentProfileSourceRemove

/**
 * Captures the same ResponseModel of IntentProfileSourceRemove.Response type as
 * ProfileSourceRemoveResponseType, as a separate open token class.
 */
internal open class ProfileSourceRemoveResponseType2 : TypeToken<ResponseModel<IntentProfileSourceRemove.Response>>()
