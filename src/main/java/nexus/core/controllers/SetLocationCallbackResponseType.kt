/*
 * Captures ResponseModel<SetLocation.Response> as a runtime generic Type, which
 * SetLocationCallback passes to its JSON adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetLocation

class SetLocationCallbackResponseType :
    TypeToken<ResponseModel<SetLocation.Response>>()
