/*
 * Loads and selects plan assets through the billing controller taken from NCPCore. Calling
 * loadAssets sets a profile plan id, and services reacts by running a coroutine-backed LiveData
 * that emits loading, then success or error. selectAsset builds a new LiveData on each call and
 * reports the resulting plan the same way.
 */
package nexus.billing.ui.asset

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import nexus.appui.utils.Resource
import nexus.billing.getBillingKit
import nexus.billing.methods.service.Service
import nexus.billing.models.DescriptionObject
import nexus.billing.models.PlanObject
import nexus.core.NCPCore

internal class SelectAssetViewModel: ViewModel() {

    private val profilePlanId = MutableLiveData<String>()

    /**
     * switchMap drops the previous request's LiveData when a new plan id arrives, so observers see
     * only the latest load; nothing is emitted until loadAssets is called.
     */
    val services: LiveData<Resource<List<Pair<Service, DescriptionObject?>>>> = profilePlanId.switchMap { profilePlanId ->

        liveData<Resource<List<Pair<Service, DescriptionObject?>>>> {

            emit(Resource.loading(null))

            try {

                val controller = NCPCore.getInstance().getBillingKit().controller

                val result = controller.requestPlanAssets(profilePlanId = profilePlanId)

                emit(Resource.success(result))

            } catch (e: Exception) {

                // Uses the exception's string form when it has no message.
                emit(Resource.error(e.message?:"$e", null))
            }
        }
    }

    fun loadAssets(profilePlanId: String) {

        this.profilePlanId.value = profilePlanId
    }

    fun selectAsset(
        profilePlanId: String,
        serviceId: String,
        assetId: String
    ) = liveData<Resource<PlanObject?>> {

        emit(Resource.loading(null))

        try {

            val controller = NCPCore.getInstance().getBillingKit().controller

            val result = controller.requestPlanAssetsSelect(
                profilePlanId = profilePlanId,
                serviceId = serviceId,
                assetId = assetId
            )

            // A null controller result is reported as an error, not as a success holding null.
            result?.also {

                emit(Resource.success(it))

            } ?: run {

                emit(Resource.error("Error select asset", null))
            }

        } catch (e: Exception) {

            emit(Resource.error(e.message?:"$e", null))
        }
    }
}
