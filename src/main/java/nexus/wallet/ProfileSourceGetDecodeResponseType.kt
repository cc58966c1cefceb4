/*
 * TypeToken that keeps ResponseModel of ProfileSourceGet.Response as a generic type for the decode
 * handler.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.profile.ProfileSourceGet

class ProfileSourceGetDecodeResponseType : TypeToken<ResponseModel<ProfileSourceGet.Response>>()
