/*
 * Keeps the full generic type RequestModel<GlobalSearch.Params> available at runtime through
 * Gson's TypeToken.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.system.GlobalSearch

class GlobalSearchParamsToken : TypeToken<RequestModel<GlobalSearch.Params>>() {}
