/*
 * TypeToken that keeps RequestModel of ProfileSourceGet.Params as a runtime generic type.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.profile.ProfileSourceGet

class ProfileSourceGetParamsType : TypeToken<RequestModel<ProfileSourceGet.Params>>()
