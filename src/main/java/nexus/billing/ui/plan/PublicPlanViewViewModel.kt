/*
 * Wraps billing controller requests for plan selection and service routes in LiveData or a suspend
 * call. selectPlan and planRoutes each emit a loading state, then success or error, and turn any
 * exception into an error message. getPlanRoutes instead stores routes in the routes map, so
 * repeat calls for the same plan and service skip the controller.
 */
package nexus.billing.ui.plan

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import nexus.appui.utils.Resource
import nexus.billing.getBillingKit
import nexus.billing.methods.common.Route
import nexus.billing.models.PlanObject
import nexus.core.NCPCore

class PublicPlanViewViewModel : ViewModel() {

    /**
     * Routes are cached by planId and serviceId together.
     */
    private val routes: HashMap<String, Array<Route>> = HashMap()

    fun selectPlan(planId: String): LiveData<Resource<PlanObject>> {
        return liveData {
            emit(Resource.loading(null))
            try {

                val controller = getBillingKit(
                    NCPCore.getInstance()
                ).controller

                controller.requestSelectPlan(planId).let {
                    if (it == null)
                        // A null response from the controller counts as a failure, not an empty
                        // success.
                        emit(Resource.error("Error select", null))
                    else
                        emit(Resource.success(it))
                }

            } catch (e: Exception) {
                emit(Resource.error(e.message ?: e.toString(), null))
            }
        }
    }

    fun planRoutes(planId: String, serviceId: String): LiveData<Resource<Array<Route>>> {
        return liveData {
            emit(Resource.loading(null))
            try {

                val controller = getBillingKit(
                    NCPCore.getInstance()
                ).controller

                controller.requestPlanServiceRoutes(planId, serviceId).also {
                    emit(Resource.success(it))
                }

            } catch (e: Exception) {
                // The error still carries an empty array as data, unlike selectPlan, whose error
                // data is null.
                emit(Resource.error(e.message ?: e.toString(), emptyArray()))
            }
        }
    }

    // Returns the cached routes of the service, loading and caching them on first request
    suspend fun getPlanRoutes(planId: String, serviceId: String): Array<Route> {
        // Prefixing the planId length keeps keys distinct even when ids contain colons: plan "a:b"
        // with service "c" gives "3:a:b:c", while plan "a" with service "b:c" gives "1:a:b:c".
        val key = "${planId.length}:$planId:$serviceId"
        var ret = routes[key]

        if (ret == null) {
            getBillingKit(
                NCPCore.getInstance()
            ).controller.let { controller ->
                ret = controller.requestPlanServiceRoutes(
                    planId,
                    serviceId
                )
            }
            routes[key] = ret!!
        }

        return ret
    }
}
