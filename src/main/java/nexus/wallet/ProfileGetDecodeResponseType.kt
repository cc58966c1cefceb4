/*
 * Gson TypeToken keeping ResponseModel<ProfileGet.Response>'s generic argument for
 * ProfileGetDecodeAction's adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.profile.ProfileGet

class ProfileGetDecodeResponseType:
    TypeToken<ResponseModel<ProfileGet.Response>>()
