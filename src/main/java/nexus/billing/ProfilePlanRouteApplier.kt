/*
 * Copies unit counts from route responses into cached plans. Each route with a package is matched
 * to a stored plan by its profile plan ID, and to a service in that plan by service ID. Only
 * changed counts are written back to the database.
 */
package nexus.billing

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.billing.methods.common.Units
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.billing.models.PlanObject

/**
 * Apply the response of the routes to the cache.
 * @property response [ProfilePlanRoute.Response]
 */
internal class ProfilePlanRouteApplier(private val response: ProfilePlanRoute.Response) : (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) {
        // Routes without a package are skipped. A route whose plan is not found, or whose service
        // ID matches no service in the plan, is ignored as well.
        response.routes.filter { it.`package` != null }.forEach { route ->
            route.`package`?.profilePlanID?.let {
                PlanObject.findBy(db,
                    it)?.let { plan ->
                    var index = plan.plan.services.indexOfFirst { service -> service.id == route.`package`?.profilePlanServiceID }
                    if (index > -1) {
                        val service = plan.plan.services[index]
                        // Writes only when available or total differs, so unchanged services cause
                        // no database update. Missing route counts are stored as 0: a route with
                        // available null and total 10 gives Units(0, 10).
                        if (service.units?.available != route.`package`?.available
                            || service.units?.total != route.`package`?.total) {
                            plan.plan.services[index] = service.apply {
                                units = Units(route.`package`?.available
                                    ?: 0,
                                    route.`package`?.total
                                        ?: 0)
                            }
                            plan.update(db)
                        }
                    }
                }
            }
        }
    }
}
