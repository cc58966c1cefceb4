/*
 * Loads the assets of a profile plan for display: loadAssets sets a plan id, and services reacts
 * by emitting loading, then the billing controller's service and description pairs as success, or
 * an error.
 */
package nexus.billing.ui.asset

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import kotlin.Pair
import nexus.appui.utils.Resource
import nexus.billing.getBillingKit
import nexus.billing.methods.service.Service
import nexus.billing.models.DescriptionObject
import nexus.core.NCPCore

class AssetTypeViewModel : ViewModel(){

    private val profilePlanId= MutableLiveData<String>()

    /**
     * Each new id makes switchMap start a fresh liveData block, so only the latest id's results
     * reach observers.
     */
    val services: LiveData<Resource<List<Pair<Service, DescriptionObject?>>>> = profilePlanId.switchMap {profilePlanId->
        liveData<Resource<List<Pair<Service, DescriptionObject?>>>> {
            emit(Resource.loading(null))
            try {
                val billingController= getBillingKit(NCPCore.instance).controller
                val plans=billingController.requestPlanAssets(profilePlanId)
                emit(Resource.success(plans))
            }catch (exception:Exception){
                // Uses toString when the exception carries no message.
                emit(Resource.error(exception.message?:exception.toString(), null))
            }
        }
    }



    fun loadAssets(profilePlanId: String){
        // Setting value must happen on the main thread.
        this.profilePlanId.value= profilePlanId
    }

}
