/*
 * TypeToken for ResponseModel of ProfileSourceGet.Response, used by the HTTP callback when
 * decoding.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.profile.ProfileSourceGet

class ProfileSourceGetResponseType : TypeToken<ResponseModel<ProfileSourceGet.Response>>()
