/*
 * Gson type token whose subclass keeps RequestModel<SetEmail.Params> available at runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetEmail

internal class SetEmailRequestType: TypeToken<RequestModel<SetEmail.Params>>()
