/*
 * Gson TypeToken capturing the generic request type RequestModel<ProfileGet.Params> at runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.profile.ProfileGet

class ProfileGetRequestType:
    TypeToken<RequestModel<ProfileGet.Params>>()
