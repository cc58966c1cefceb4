/*
 * Captures RequestModel<SetLanguage.Params> as a full generic Type that survives erasure at
 * runtime.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.RequestModel
import nexus.core.methods.session.SetLanguage

class SetLanguageParamsType :
    TypeToken<RequestModel<SetLanguage.Params>>()
