/*
 * Wraps the billing controller's plan and service requests for the profile screen. Each LiveData
 * method emits loading when observed, runs one controller request, then emits success with a
 * non-null result or error on a null result or an exception. getPlan also keeps the found plan in
 * planInfo, while getPlanRoutes is a plain suspend call backed by a per-service cache.
 */
package nexus.billing.ui.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import nexus.appui.utils.Resource
import nexus.billing.billingKit
import nexus.billing.methods.common.Route
import nexus.billing.models.PlanInfo
import nexus.billing.models.PlanObject
import nexus.core.NCPCore

class AddServiceViewModel : ViewModel() {
    /**
     * Set only by getPlan when a plan is found; a later not-found or failed request leaves the
     * previous value in place.
     */
    var planInfo: PlanInfo? = null
    /**
     * Keyed by service id alone, so the plan id of the first request for a service decides what
     * later calls get.
     */
    private val routes = HashMap<String, Array<Route>?>()

    fun getPlan(planId: String): LiveData<Resource<PlanInfo?>> =
        liveData {
            emit(Resource.loading(null))
            try {
                val ctrl = NCPCore.instance.billingKit.controller
                val plan = ctrl.requestGetPlanWithInfo(planId)
                if (plan != null) {
                    planInfo = plan
                    emit(Resource.success(plan))
                } else {
                    emit(Resource.error("plan not found", null))
                }
            } catch (ex: Exception) {
                // An exception with a null message is reported by its toString text, typically the
                // class name, so the error text is never null.
                emit(Resource.error(ex.message ?: ex.toString(), null))
            }
        }

    fun activateService(
        profilePlanId: String,
        serviceId: String
    ): LiveData<Resource<PlanObject?>> =
        liveData {
            emit(Resource.loading(null))
            try {
                val ctrl = NCPCore.instance.billingKit.controller
                val plan = ctrl.requestPlanServiceActivate(profilePlanId, serviceId)
                // A null result from the controller becomes an error with a fixed text, not a
                // success carrying null.
                if (plan != null) {
                    emit(Resource.success(plan))
                } else {
                    emit(Resource.error("error activate service", null))
                }
            } catch (ex: Exception) {
                emit(Resource.error(ex.message ?: ex.toString(), null))
            }
        }

    fun removeService(
        profilePlanId: String,
        serviceId: String
    ): LiveData<Resource<PlanObject?>> =
        liveData {
            emit(Resource.loading(null))
            try {
                val ctrl = NCPCore.instance.billingKit.controller
                val plan = ctrl.requestPlanServiceRemove(profilePlanId, serviceId)
                if (plan != null) {
                    emit(Resource.success(plan))
                } else {
                    emit(Resource.error("error remove service", null))
                }
            } catch (ex: Exception) {
                emit(Resource.error(ex.message ?: ex.toString(), null))
            }
        }

    fun addService(
        profilePlanId: String,
        serviceId: String
    ): LiveData<Resource<PlanObject?>> =
        liveData {
            emit(Resource.loading(null))
            try {
                val ctrl = NCPCore.instance.billingKit.controller
                val plan = ctrl.requestPlanServiceAdd(profilePlanId, serviceId)
                if (plan != null) {
                    emit(Resource.success(plan))
                } else {
                    emit(Resource.error("error add service", null))
                }
            } catch (ex: Exception) {
                emit(Resource.error(ex.message ?: ex.toString(), null))
            }
        }

    // Routes are cached per service id; only fetched when not cached yet.
    suspend fun getPlanRoutes(planId: String, serviceId: String): Array<Route> {
        var serviceRoutes = routes[serviceId]
        // On a miss the controller is asked and its result stored, so later calls for the same
        // service id return the stored array without a request.
        if (serviceRoutes == null) {
            val ctrl = NCPCore.instance.billingKit.controller
            serviceRoutes = ctrl.requestPlanServiceRoutes(planId, serviceId)
            routes[serviceId] = serviceRoutes
        }
        return serviceRoutes
    }

}
