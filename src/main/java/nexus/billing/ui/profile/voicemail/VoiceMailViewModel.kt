/*
 * Wraps billing controller calls for plans and voicemails as LiveData streams for a UI. Each
 * method uses the liveData builder, whose block runs once the returned LiveData gets an active
 * observer. The block emits a loading Resource, takes the controller from the billing kit of the
 * NCPCore instance, makes one request, and emits success with the result, or an error when the
 * result is null or the call throws. Each call returns a new LiveData and so starts its own
 * request. The only state kept between calls is planInfo, which getPlan fills.
 */
package nexus.billing.ui.profile.voicemail

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import nexus.appui.utils.Resource
import nexus.billing.getBillingKit
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceVoiceMailSet
import nexus.billing.methods.requests.voicemail.AddVoiceMail
import nexus.billing.methods.requests.voicemail.GetVoiceMail
import nexus.billing.methods.requests.voicemail.RemoveVoiceMail
import nexus.billing.models.PlanInfo
import nexus.core.NCPCore

class VoiceMailViewModel : ViewModel () {
    /**
     * Null until a getPlan call succeeds; a missing plan or a failure keeps whatever value was
     * stored before.
     */
    var planInfo : PlanInfo? = null
    fun getPlan(planId: String): LiveData<Resource<PlanInfo>> = liveData {
        emit(Resource.loading(null))
        try {
            val billingKit = getBillingKit(NCPCore.getInstance())
            val controller = billingKit.controller
            val plan = controller.requestGetPlanWithInfo(planId)
            if (plan == null) {
                emit(Resource.error("plan not found",null))
            } else {
                // Stored before emitting, so an observer reacting to the success already sees
                // planInfo set.
                planInfo = plan
                emit(Resource.success(plan))
            }
        } catch (ex: Exception) {
            // An exception with a null message falls back to its toString text, so the error
            // Resource always carries some text.
            emit(Resource.error(ex.message ?: ex.toString(), null))
        }
    }

    fun getVoiceMail(): LiveData<Resource<GetVoiceMail.Response>> = liveData {
        emit(Resource.loading(null))
        try {
            val billingKit = getBillingKit(NCPCore.getInstance())
            val controller = billingKit.controller
            val response = controller.requestGetVoiceMail()
            if (response == null) {
                // A null response becomes an error with a fixed message; the other request methods
                // do the same with their own texts.
                emit(Resource.error("Error", null))
            } else
                emit(Resource.success(response))
        } catch (ex: Exception) {
            emit(Resource.error(ex.message ?: ex.toString(), null))
        }
    }

    fun setVoiceMail(profilePlanId : String, profileServiceId : String, id : String): LiveData<Resource<ProfilePlanServiceVoiceMailSet.Response>> = liveData {
        emit(Resource.loading(null))
        try {
            val billingKit = getBillingKit(NCPCore.getInstance())
            val controller = billingKit.controller
            // The three ids go to the controller in the order received.
            val response = controller.requestSetVoiceMail(profilePlanId, profileServiceId,id)
            if (response == null) {
                emit(Resource.error("not setted", null))
            } else
                emit(Resource.success(response))
        } catch (ex: Exception) {
            emit(Resource.error(ex.message ?: ex.toString(), null))
        }
    }

    fun addVoiceMail(fileId : String, name : String): LiveData<Resource<AddVoiceMail.Response>> = liveData {
        emit(Resource.loading(null))
        try {
            val billingKit = getBillingKit(NCPCore.getInstance())
            val controller = billingKit.controller
            val response = controller.requestAddVoiceMail(fileId,name)
            if (response == null) {
                emit(Resource.error("not added", null))
            } else
                emit(Resource.success(response))
        } catch (ex: Exception) {
            emit(Resource.error(ex.message ?: ex.toString(), null))
        }
    }

    fun removeVoiceMail(id: String): LiveData<Resource<RemoveVoiceMail.Response>> = liveData {
        emit(Resource.loading(null))
        try {
            val billingKit = getBillingKit(NCPCore.getInstance())
            val controller = billingKit.controller
            // Only the id is sent, and on success the controller's response is emitted as
            // returned.
            val response = controller.requestRemoveVoiceMail(id)
            if (response == null) {
                emit(Resource.error("not removed", null))
            } else
                emit(Resource.success(response))
        } catch (ex: Exception) {
            emit(Resource.error(ex.message ?: ex.toString(), null))
        }
    }



}
