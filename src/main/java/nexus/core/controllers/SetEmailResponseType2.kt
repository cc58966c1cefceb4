/*
 * Same generic type as SetEmailResponseType; SetEmailResponseHandler builds its adapter from this
 * one.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetEmail

internal class SetEmailResponseType2: TypeToken<ResponseModel<SetEmail.Response>>()
