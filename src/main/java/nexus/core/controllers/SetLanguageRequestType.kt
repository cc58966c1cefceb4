/*
 * Captures RequestModel<SetLanguage.Params> as a generic Type that keeps its argument at runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.session.SetLanguage

class SetLanguageRequestType : TypeToken<RequestModel<SetLanguage.Params>>()
