/*
 * Describes a version 2.0 call to "call.vm.remove" that sends one greeting id and expects an empty
 * Response.
 */
package nexus.call.methods.requests.vm

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class RemoveGreetingRequest(
  override var params: Params
) : EndpointRequestType<RemoveGreetingRequest.Params, RemoveGreetingRequest.Response> {

  override var method = "call.vm.remove"
  /**
   * These are body properties, outside the data class constructor, so copy() makes a new UUID and
   * leaves error and result unset, and equals and hashCode ignore them.
   */
  override var id = UUID.randomUUID().toString().uppercase()
  override var version = 2.0
  override lateinit var error: EndpointError
  override lateinit var result: Response

  @Serializable
  data class Params(
    var id: String
  ) : NetworkObject()

  @Serializable
  class Response : NetworkObject()

  object Error {
    const val cantDeleteActiveGreeting = 214
    const val wrongIdGreeting = 215
  }
}
