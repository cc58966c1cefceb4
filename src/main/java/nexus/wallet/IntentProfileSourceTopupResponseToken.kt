/*
 * Captures ResponseModel<IntentProfileSourceTopup.Response> so IntentProfileSourceTopupCallback
 * can decode the generic result.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.profile.IntentProfileSourceTopup

class IntentProfileSourceTopupResponseToken: TypeToken<ResponseModel<IntentProfileSourceTopup.Response>>()
