package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.account.SetPassword

/**
 * Keeps ResponseModel<SetPassword.Response?> available at runtime for the Moshi adapter lookup.
 */
class SetPasswordResponseType : TypeToken<ResponseModel<SetPassword.Response?>>()
