/*
 * Captures the same type as the params token: RequestModel of ProfileSourceGet.Params.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.profile.ProfileSourceGet

class ProfileSourceGetRequestType : TypeToken<RequestModel<ProfileSourceGet.Params>>()
