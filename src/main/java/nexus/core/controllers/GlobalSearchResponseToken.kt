/*
 * Keeps ResponseModel<GlobalSearch.Response> available at runtime so that the JSON adapter can
 * decode search replies.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.system.GlobalSearch

class GlobalSearchResponseToken : TypeToken<ResponseModel<GlobalSearch.Response>>()
