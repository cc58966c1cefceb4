/*
 * Captures the same RequestModel<WrongDevice.Params> type as WrongDeviceParamsTypeToken, for
 * adapter lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.session.WrongDevice

internal class WrongDeviceParamsTypeToken2 : TypeToken<RequestModel<WrongDevice.Params>>() {}
