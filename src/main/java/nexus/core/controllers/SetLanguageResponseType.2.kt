package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetLanguage

/**
 * Subclassing keeps ResponseModel<SetLanguage.Response> available at runtime so decoding sees the
 * generic result.
 */
class SetLanguageResponseType :
    TypeToken<ResponseModel<SetLanguage.Response>>()
