package nexus.core.controllers

import com.google.gson.reflect.TypeToken

import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetTrusted

/**
 * Keeps ResponseModel<SetTrusted.Response> available at runtime despite generic erasure.
 * This generic type lets SetTrustedCallback and SetTrustedResponseHandler build their response
 * adapter.
 */
class SetTrustedResponseType :
    TypeToken<ResponseModel<SetTrusted.Response>>()
