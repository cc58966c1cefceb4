/*
 * A second Gson type token capturing the same generic type, RequestModel<SetEmail.Params>.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetEmail

internal class SetEmailRequestType2: TypeToken<RequestModel<SetEmail.Params>>()
