/*
 * Captures RequestModel<PostEndpointErrors.Params> as a runtime Type; unlike its siblings it is
 * public.
 */
package nexus.core.controllers

import com.google.gson.reflect.TypeToken
import nexus.core.methods.RequestModel
import nexus.core.methods.system.PostEndpointErrors

class PostEndpointErrorsRequestType : TypeToken<RequestModel<PostEndpointErrors.Params>>()
