/*
 * Exposes a LiveData that first emits a loading state, then asks the billing kit for the routes of
 * a plan and service, and emits either the resulting array or an error.
 */
package nexus.billing.ui.route

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import nexus.appui.utils.Resource
import nexus.billing.getBillingKit
import nexus.billing.methods.common.Route
import nexus.core.NCPCore

class PlanRoutesViewModel : ViewModel() {

    fun planRoutes(planId: String, serviceId: String): LiveData<Resource<Array<Route>>> {
        return liveData {

            emit(Resource.loading(null))

            // request call
            try {

                val billingKit = NCPCore.instance.getBillingKit()

                val result = billingKit.controller.requestPlanServiceRoutes(planId, serviceId)

                this.emit(Resource.success(result))

            } catch (e: Exception) {
                emit(
                    Resource.error(
                        data = arrayOf(),
                        message = e.message ?: e.toString()
                    )
                )
            }
        }
    }

}
