/*
 * Captures ResponseModel<SetLanguage.Response> as a generic Type that keeps its argument at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetLanguage

class SetLanguageResponseType : TypeToken<ResponseModel<SetLanguage.Response>>()
