/*
 * Captures ResponseModel<SetProfile.Response> as a runtime generic type for the response adapters.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetProfile

internal class SetProfileResponseTypeToken : TypeToken<ResponseModel<SetProfile.Response>>()
