/*
 * Captures the same RequestModel<PostEndpointErrors.Params> type as PostEndpointErrorsRequestType,
 * but internal to the module.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.system.PostEndpointErrors

internal class PostEndpointErrorsRequestTypeSecond : TypeToken<RequestModel<PostEndpointErrors.Params>>()
