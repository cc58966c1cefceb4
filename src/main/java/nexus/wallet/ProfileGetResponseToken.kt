/*
 * Captures the generic ResponseModel<ProfileGet.Response> type so JSON adapters can resolve it at
 * runtime.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.wallet.methods.profile.ProfileGet

internal class ProfileGetResponseToken : TypeToken<ResponseModel<ProfileGet.Response>>()
