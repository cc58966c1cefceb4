/*
 * Same captured type as IntentProfileSourceTopupRequestToken; the empty class body adds nothing.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.intent.profile.IntentProfileSourceTopup

class IntentProfileSourceTopupRequestTokenAlt : TypeToken<RequestModel<IntentProfileSourceTopup.Params>>(){}
