/*
 * Captures the generic type RequestModel<IntentProfileSourceTopup.Params> as a reflectable Type.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.profile.IntentProfileSourceTopup

class IntentProfileSourceTopupRequestToken : TypeToken<RequestModel<IntentProfileSourceTopup.Params>>()
