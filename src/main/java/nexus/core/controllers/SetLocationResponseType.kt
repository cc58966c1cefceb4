/*
 * Captures ResponseModel<SetLocation.Response> as a runtime generic Type for the JSON adapter in
 * SetLocationResponseHandler.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetLocation

class SetLocationResponseType :
    TypeToken<ResponseModel<SetLocation.Response>>()
