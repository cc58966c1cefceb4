/*
 * Captures ResponseModel<WrongDevice.Response> as a full generic type for JSON adapter lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.WrongDevice

internal class WrongDeviceResponseTypeToken : TypeToken<ResponseModel<WrongDevice.Response>>() {}
