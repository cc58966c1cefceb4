/*
 * Stores routes in a shared reference and shows them on a package row whose click opens a routes
 * screen for the plan.
 */
package nexus.billing.ui.profile

import android.view.View
import kotlin.jvm.internal.Ref
import nexus.billing.methods.common.Route
import nexus.billing.methods.profile.ProfileService
import nexus.billing.models.PlanObject
import nexus.billing.models.serviceDesc
import nexus.billing.ui.route.PlanRoutesFragment
import nexus.billing.ui.rows.RowPlanPackage

private fun ProfilePlanViewFragment.showServiceRoutes(routesRefArg: Ref.ObjectRef<Array<Route>>, routesArg: Array<Route>, row: RowPlanPackage, planObject: PlanObject, service: ProfileService){
    routesRefArg.element = routesArg
    // The listener reads the reference when tapped, not now, so a later reassignment of its
    // element changes which routes open.
    row.showRoutes(
        routesRefArg.element,
        View.OnClickListener { view ->
            pushFragment(
                PlanRoutesFragment.getInstance(
                    routesRefArg.element,
                    planObject.currency,
                    planObject.serviceDesc(service.serviceID)
                )
            )
        }
    )
}
