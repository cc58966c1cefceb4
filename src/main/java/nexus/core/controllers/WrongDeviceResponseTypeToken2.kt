/*
 * Captures the same ResponseModel<WrongDevice.Response> type as WrongDeviceResponseTypeToken, for
 * adapter lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.WrongDevice

internal class WrongDeviceResponseTypeToken2 : TypeToken<ResponseModel<WrongDevice.Response>>() {}
