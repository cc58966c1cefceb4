/*
 * Same generic type as PostEndpointErrorsResponseType; PostEndpointErrorsDecodeHandler uses this
 * one for its Moshi adapter.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.ResponseModel
import nexus.core.methods.system.PostEndpointErrors

internal class PostEndpointErrorsResponseTypeSecond : TypeToken<ResponseModel<PostEndpointErrors.Response>>()
