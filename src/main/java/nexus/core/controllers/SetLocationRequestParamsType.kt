/*
 * Keeps the generic Type RequestModel<SetLocation.Params> at runtime through an anonymous
 * TypeToken subclass.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.session.SetLocation

class SetLocationRequestParamsType :
    TypeToken<RequestModel<SetLocation.Params>>()
