/*
 * Pairs an optional per-use route with an optional prepaid package for a call or SMS plan. The
 * plan, service and caller accessors take the route's value when a route is present and otherwise
 * use the package's. They return null only when both parts are null.
 */
package nexus.chatui

import nexus.core.methods.NetworkObject
import nexus.core.util.Currency

class ChatPlanRoute: NetworkObject {
    var route: Route?
    var `package`: Package?

    fun profilePlanId(): String? =
        (route?.profilePlanID ?: `package`?.profilePlanID)
    fun serviceId(): String? =
        (route?.profilePlanServiceID ?: `package`?.profilePlanServiceID)
    fun callerId(): String? =
        (route?.callerID ?: `package`?.callerID)

    constructor(route: Route?, `package`: Package?) {
        this.route = route
        this.`package` = `package`
    }

    class Route: NetworkObject {
        /**
         * Rate and currency may be null, but every route carries all three ids as non-null
         * strings.
         */
        var rate: Int?
        var currency: Currency?
        var callerID: String
        var profilePlanID: String
        var profilePlanServiceID: String

        constructor(rate: Int?, currency: Currency?, callerID: String, profilePlanID: String, profilePlanServiceID: String) {
            this.rate = rate
            this.currency = currency
            this.callerID = callerID
            this.profilePlanID = profilePlanID
            this.profilePlanServiceID = profilePlanServiceID
        }
    }

    class Package: NetworkObject {
        var total: Int
        var available: Int
        var callerID: String
        var profilePlanID: String
        var profilePlanServiceID: String

        constructor(total: Int, available: Int, callerID: String, profilePlanID: String, profilePlanServiceID: String) {
            this.total = total
            this.available = available
            this.callerID = callerID
            this.profilePlanID = profilePlanID
            this.profilePlanServiceID = profilePlanServiceID
        }
    }

    /**
     * Lowercase constants, passed to ChatUiDelegate.planRoutes to choose which kind of routes to
     * list.
     */
    enum class RouteType {
        voice, sms
    }
}
