/*
 * Reflected ResponseModel<ProfileGet.Response> type, used to build the profile response adapter.
 */
package nexus.wallet

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.wallet.methods.profile.ProfileGet

internal class RequestUpdateProfileResponseType: TypeToken<ResponseModel<ProfileGet.Response>>()
