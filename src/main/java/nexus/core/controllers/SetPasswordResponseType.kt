/*
 * Gson type token keeping ResponseModel<SetPassword.Response> available at runtime for adapter
 * lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPassword

internal class SetPasswordResponseType: TypeToken<ResponseModel<SetPassword.Response>>()
