/*
 * Gson type token holding RequestModel<AuthValidCode.Params> so the generic type survives erasure.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.auth.AuthValidCode

class ValidCodeRequestType : TypeToken<RequestModel<AuthValidCode.Params>>()
