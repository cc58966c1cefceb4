/*
 * Gson type token for ResponseModel<SetEmail.Response>; SetEmailCallback builds its JSON adapter
 * from it.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetEmail

internal class SetEmailResponseType: TypeToken<ResponseModel<SetEmail.Response>>()
