/*
 * Captures ResponseModel<GlobalSearch.Response> as a runtime Type, keeping the erased generic
 * argument.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.GlobalSearch

internal class GlobalSearchResponseType : TypeToken<ResponseModel<GlobalSearch.Response>>()
