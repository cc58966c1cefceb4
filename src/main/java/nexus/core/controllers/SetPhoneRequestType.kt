/*
 * Subclass of Gson's TypeToken whose type describes RequestModel<SetPhone.Params?>, keeping the
 * generic arguments available at runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.account.SetPhone

class SetPhoneRequestType : TypeToken<RequestModel<SetPhone.Params?>>()
