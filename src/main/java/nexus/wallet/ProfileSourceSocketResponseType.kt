/*
 * Gson TypeToken keeping ResponseModel<ProfileSourceGet.Response> for decoding socket replies.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.profile.ProfileSourceGet

internal class ProfileSourceSocketResponseType : TypeToken<ResponseModel<ProfileSourceGet.Response>>()
