/*
 * Captures RequestModel<WrongDevice.Params> as a full generic type for JSON adapter lookup.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.session.WrongDevice

internal class WrongDeviceParamsTypeToken : TypeToken<RequestModel<WrongDevice.Params>>() {}
