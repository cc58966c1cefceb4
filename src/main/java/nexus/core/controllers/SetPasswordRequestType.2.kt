package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetPassword

/**
 * Subclassing TypeToken keeps RequestModel<SetPassword.Params?> available at runtime.
 */
class SetPasswordRequestType : TypeToken<RequestModel<SetPassword.Params?>>()
