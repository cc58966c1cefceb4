/*
 * Captures ResponseModel<SetAppNavigation.Response> as a generic runtime Type, so decoding keeps
 * the nested response type.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.system.SetAppNavigation

class SetAppNavigationResponseType : TypeToken<ResponseModel<SetAppNavigation.Response>?>()
