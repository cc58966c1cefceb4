/*
 * Describes a request to the billing.profile.plan.route method. Params give a voice or sms route
 * type, a destination and an optional profile plan ID. The Response lists route entries, plans
 * and, optionally, profile plans. Each entry wraps a rated Route or a counted Package, and its
 * helpers read the IDs from whichever one is set.
 */
package nexus.billing.methods.requests.profileplan

import java.util.UUID

import nexus.billing.methods.plan.Plan
import nexus.billing.methods.profile.ProfilePlan
import nexus.core.methods.EndpointError
import nexus.core.methods.EndpointRequestType
import nexus.core.methods.NetworkObject
import nexus.core.methods.Serializable
import nexus.core.util.Currency

@Serializable
data class ProfilePlanRoute constructor(
	override var params: Params
) : EndpointRequestType<ProfilePlanRoute.Params, ProfilePlanRoute.Response> {
	
	/**
	 * Both error and result are lateinit, so reading either one before it is assigned throws
	 * UninitializedPropertyAccessException.
	 */
	override lateinit var error: EndpointError
	override lateinit var result: Response
	override var method: String = "billing.profile.plan.route"
	override var id: String = UUID.randomUUID().toString().uppercase()
	override var version: Double = 1.0
	
	@Serializable
	class Params(var type: RouteType, var destination: String, var profilePlanID: String?) : NetworkObject()
	
	@Serializable
	class Response(var routes: Array<Routes>, var plans: Array<Plan>, var profilePlans: Array<ProfilePlan>? = null) : NetworkObject() {
		
		class Routes(var route: Route? = null, var `package`: Package? = null) : NetworkObject() {
			
			/**
			 * Route wins over package: when both are set, the route's ID is returned. The result
			 * is null only when neither route nor package is set.
			 */
			fun profilePlanId(): String? {
				return route?.profilePlanID ?: `package`?.profilePlanID
			}
			
			fun profileServiceId(): String? {
				return route?.profilePlanServiceID ?: `package`?.profilePlanServiceID
			}
			
			class Package(var total: Int, var available: Int, var callerID: String, var profilePlanID: String, var profilePlanServiceID: String) : NetworkObject()
			class Route(var rate: Int?, var currency: Currency?, var callerID: String, var profilePlanID: String, var profilePlanServiceID: String) : NetworkObject()
		}
	}
	
	enum class RouteType {
		voice, sms
	}
}
