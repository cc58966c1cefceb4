/*
 * Models the "call.vm.set" endpoint request, version 2.0, which sends optional default and custom
 * greeting ids and expects a response with no fields. The error and result properties are
 * lateinit, so reading either before it is assigned throws.
 */
package nexus.call.methods.requests.vm

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class SetGreetingRequest(
  override var params: SetGreetingRequest.Params,
) : EndpointRequestType<SetGreetingRequest.Params, SetGreetingRequest.Response> {

  @Serializable
  data class Params(
    var defaultId: String? = null, //default greeting id
    var customId: String? = null, //custom greeting id
  ) : NetworkObject()

  @Serializable
  class Response : NetworkObject()

  override lateinit var error: EndpointError
  override lateinit var result: Response
  override var method = "call.vm.set"
  /**
   * Each request instance gets its own random UUID, in upper case, as its id.
   */
  override var id = UUID.randomUUID().toString().uppercase()
  override var version = 2.0
}
