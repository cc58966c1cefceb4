/*
 * Keeps ResponseModel<SystemPing.Response> available at runtime so that the JSON adapter can
 * decode ping replies.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.system.SystemPing

class PingResponseToken : TypeToken<ResponseModel<SystemPing.Response>>()
