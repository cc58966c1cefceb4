/*
 * Describes a request to the billing.profile.sync method that takes no parameters. Its Response
 * extends Profile, so the result holds a profile's fields directly.
 */
package nexus.billing.methods.requests.profileplan

import java.util.UUID

import nexus.billing.methods.profile.Profile
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable

@Serializable
data class ProfilePlanSync constructor(
	override var params: Params
) : EndpointRequestType<ProfilePlanSync.Params, ProfilePlanSync.Response> {
	
	override lateinit var error: EndpointError
	override lateinit var result: ProfilePlanSync.Response
	override var method: String = "billing.profile.sync"
	/**
	 * Each instance gets a new random UUID in upper case as its request ID.
	 */
	override var id: String = UUID.randomUUID().toString().uppercase()
	override var version: Double = 1.0
	
	@Serializable
	class Params() : NetworkObject()
	
	@Serializable
	class Response : Profile()
}
