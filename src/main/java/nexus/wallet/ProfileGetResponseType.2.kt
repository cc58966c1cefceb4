package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.profile.ProfileGet

/**
 * Type token that keeps ResponseModel<ProfileGet.Response> generic at runtime for decoding.
 */
class ProfileGetResponseType : TypeToken<ResponseModel<ProfileGet.Response>>()
