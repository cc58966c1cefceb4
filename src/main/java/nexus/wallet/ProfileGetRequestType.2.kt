package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.wallet.methods.profile.ProfileGet

/**
 * Type token that keeps RequestModel<ProfileGet.Params> generic at runtime.
 */
class ProfileGetRequestType : TypeToken<RequestModel<ProfileGet.Params>>()
