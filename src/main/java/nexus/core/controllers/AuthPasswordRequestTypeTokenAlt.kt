/*
 * A second token capturing the same RequestModel<AuthPasswordLogin.Params> type, keeping the
 * parameter type through subclassing.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.auth.AuthPasswordLogin

class AuthPasswordRequestTypeTokenAlt : TypeToken<RequestModel<AuthPasswordLogin.Params>>()
