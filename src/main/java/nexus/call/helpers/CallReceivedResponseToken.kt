/*
 * Captures ResponseModel of InviteReceivedRequest.Response as a Type that keeps its generic
 * argument at runtime.
 */
package nexus.call.helpers

import com.google.gson.reflect.TypeToken

import nexus.call.methods.requests.InviteReceivedRequest
import nexus.core.methods.ResponseModel

class CallReceivedResponseToken: TypeToken<ResponseModel<InviteReceivedRequest.Response>>()
