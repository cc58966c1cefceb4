/*
 * Gson TypeToken keeping RequestModel<ProfileSourceGet.Params> for HTTP request encoding.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.wallet.methods.profile.ProfileSourceGet

internal class ProfileSourceHttpRequestType : TypeToken<RequestModel<ProfileSourceGet.Params>>()
