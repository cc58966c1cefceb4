/*
 * Gson TypeToken for RequestModel<ProfileGet.Params>, the same type ProfileGetRequestType
 * captures.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.profile.ProfileGet

class ProfileGetRequestTypeAlt:
    TypeToken<RequestModel<ProfileGet.Params>>()
