/*
 * Gson type token keeping RequestModel<SetPassword.Params> available at runtime despite type
 * erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetPassword

internal class SetPasswordRequestType: TypeToken<RequestModel<SetPassword.Params>>()
