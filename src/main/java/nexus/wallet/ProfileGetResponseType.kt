/*
 * Gson TypeToken capturing ResponseModel<ProfileGet.Response> for decoding replies in
 * ProfileGetResponseCallback.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.profile.ProfileGet

class ProfileGetResponseType:
    TypeToken<ResponseModel<ProfileGet.Response>>()
