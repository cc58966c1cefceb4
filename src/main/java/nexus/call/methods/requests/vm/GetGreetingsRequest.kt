/*
 * Describes a version 2.0 call to "call.vm.get" that sends empty Params and expects arrays of
 * default and custom greetings, plus an optional current greeting id.
 */
package nexus.call.methods.requests.vm

import java.util.UUID

import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class GetGreetingsRequest(
  override var params: Params,
) : EndpointRequestType<GetGreetingsRequest.Params, GetGreetingsRequest.Response> {

  override var method = "call.vm.get"
  override var id = UUID.randomUUID().toString().uppercase()
  override var version = 2.0
  override lateinit var error: EndpointError
  override lateinit var result: Response

  @Serializable
  class Params : NetworkObject()

  @Serializable
  data class Response(
    var currentGreetingId: String? = null,
    var defaultGreetings: Array<Greeting>,
    var customGreetings: Array<Greeting>
  ) : NetworkObject()

  @Serializable
  class Greeting(
    var id: String,
    var name: String,
    var fileId: String? = null,
    var createdAt: Double? = null,
  ) : NetworkObject()

  object Error {
    const val vmGreetingNotAvailable = 213
  }
}
