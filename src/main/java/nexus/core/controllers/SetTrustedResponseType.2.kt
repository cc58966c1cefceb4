package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.session.SetTrusted

/**
 * This generic type lets SetTrustedCallback and SetTrustedResponseHandler build their response
 * adapter.
 */
class SetTrustedResponseType :
    TypeToken<ResponseModel<SetTrusted.Response>>()
