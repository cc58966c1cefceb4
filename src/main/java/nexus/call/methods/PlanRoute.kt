/*
 * Models a call plan as an optional rated route or an optional package, and reads the shared
 * identifiers from the route first, then from the package.
 */
package nexus.call.methods

import nexus.core.methods.NetworkObject
import nexus.core.util.Currency

class PlanRoute(
    var route: Route?,
    var `package`: Package?)
    : NetworkObject()
{
    fun profilePlanId(): String?
    {
        // A non-null route always wins, because its ID is non-nullable; the result is null only
        // when both route and package are absent.
        return route?.profilePlanID ?: `package`?.profilePlanID
    }

    fun callerId(): String?
    {
        return route?.callerID ?: `package`?.callerID
    }

    class Route(
        var rate: Int?,
        var currency: Currency?,
        var callerID: String,
        var profilePlanID: String,
        var profilePlanServiceID: String)
        : NetworkObject()

    class Package(
        var total: Int,
        var available: Int,
        var callerID: String,
        var profilePlanID: String,
        var profilePlanServiceID: String)
        : NetworkObject()
}
