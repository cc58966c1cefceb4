/*
 * Same type as IntentProfileSourceTopupResponseToken; IntentProfileSourceTopupResponseHandler
 * passes this one to the adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.intent.profile.IntentProfileSourceTopup

class IntentProfileSourceTopupResponseTokenAlt: TypeToken<ResponseModel<IntentProfileSourceTopup.Response>>(){}
