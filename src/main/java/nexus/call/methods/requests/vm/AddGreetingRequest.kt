/*
 * Describes a version 2.0 call to "call.vm.add" that sends a file id with a name and expects a
 * single id back.
 */
package nexus.call.methods.requests.vm

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class AddGreetingRequest(
  override var params: Params
) : EndpointRequestType<AddGreetingRequest.Params, AddGreetingRequest.Response> {

  override var method = "call.vm.add"
  override var id = UUID.randomUUID().toString().uppercase()
  override var version = 2.0
  /**
   * Both are lateinit and unset here; reading error or result before assignment throws
   * UninitializedPropertyAccessException.
   */
  override lateinit var error: EndpointError
  override lateinit var result: Response

  @Serializable
  data class Params(
    var fileId: String,
    var name: String
  ) : NetworkObject()

  @Serializable
  data class Response(
    var id: String
  ) : NetworkObject()
}
