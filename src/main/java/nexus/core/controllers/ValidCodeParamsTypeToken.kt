/*
 * Captures RequestModel<AuthValidCode.Params> as a full generic type for JSON adapter lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.auth.AuthValidCode

internal class ValidCodeParamsTypeToken : TypeToken<RequestModel<AuthValidCode.Params>>() {}
