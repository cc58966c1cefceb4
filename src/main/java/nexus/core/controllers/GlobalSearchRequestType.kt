/*
 * Captures RequestModel<GlobalSearch.Params> as a runtime Type, keeping the erased generic
 * argument.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.system.GlobalSearch

internal class GlobalSearchRequestType : TypeToken<RequestModel<GlobalSearch.Params>>()
