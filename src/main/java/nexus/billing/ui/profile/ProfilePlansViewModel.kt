/*
 * Holds two LiveData streams: the user's profile plans, and the full plan catalog.
 * loadProfilePlans fetches the profile plans, drops removed ones, and posts loading, then success
 * or error. The init subscription then keeps that list current from plan change events by deleting
 * or upserting entries by id. loadPlans sets a trigger that restarts the catalog request through
 * switchMap. onCleared disposes the event subscription.
 */
package nexus.billing.ui.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

import kotlinx.coroutines.launch

import nexus.appui.utils.Resource
import nexus.billing.billingKit
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.models.PlanInfo
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.util.NotifyType

class ProfilePlansViewModel(
) : ViewModel() {
    /**
     * The trigger's value is never read; only setting it matters, because each set reruns the
     * switchMap block in plans.
     */
    private val plansTrigger = MutableLiveData<String>()
    val profilePlans = MutableLiveData<Resource<ArrayList<PlanObject>>>()
    /**
     * Holds the plan change subscription from init so onCleared can dispose it.
     */
    val bag = CompositeDisposable()

    init {
        // Keeps the loaded plan list in sync with plan change events
        NCPCore.instance.billingKit
                .planChangeEvent
                .subscribe { viewModelScope.launch {
                    if (it.type == NotifyType.Delete || it.value.plan.state == ProfilePlan.State.removed) {
                        // A copy of the current list is changed. With no data yet, a new empty list
                        // is set instead.
                        val modifiedList = ArrayList(profilePlans.value?.data ?: ArrayList())
                        // Example: ids [a, b, c] with b deleted gives index 1 and [a, c]. An
                        // unknown id gives -1, leaving the list unchanged, but it is still
                        // re-emitted as success.
                        val index = modifiedList.indexOfFirst { pp -> pp.id == it.value.id }
                        if (index != -1)
                            modifiedList.removeAt(index)
                        profilePlans.value = Resource.success(modifiedList)
                    } else {
                        profilePlanUpdated(it.value)
                    }
                } }
                .addTo(bag)
    }

    /**
     * liveData builds a new source for each trigger value, and switchMap drops the previous one,
     * so only the latest request feeds plans.
     */
    val plans: LiveData<Resource<ArrayList<PlanInfo>>> = plansTrigger.switchMap {
        liveData {
            // Loading is emitted with null data first, so observers can show progress before the
            // request returns.
            emit(Resource.loading(null))
            try {
                emit(
                        Resource.success(
                                NCPCore.instance.billingKit
                                        .controller
                                        .requestAllPlans(NCPCore.currentLanguage)
                        )
                )
            } catch (e: Exception) {
                // The text falls back to toString when the exception has no message.
                emit(Resource.error(e.message ?: e.toString(), null))
            }
        }
    }

    /**
     * Upserts by id. A plan with a known id replaces that entry in place; otherwise it is appended
     * at the end.
     */
    private fun profilePlanUpdated(profilePlan: PlanObject) {
        // The list is copied so the list inside the previous Resource is never mutated.
        val list = ArrayList(profilePlans.value?.data ?: ArrayList())
        val index = list.indexOfFirst { it.id == profilePlan.id }

        if (index == -1) {
            list.add(profilePlan)
        } else {
            list[index] = profilePlan
        }
        profilePlans.value = Resource.success(list)
    }

    fun loadProfilePlans() {
        viewModelScope.launch {
            // postValue hands values to the main thread; if several are posted before it runs,
            // only the last is delivered.
            profilePlans.postValue(Resource.loading(null))
            try {
                val plans = NCPCore.instance.billingKit
                                .controller
                                .getProfilePlans(NCPCore.currentLanguage)
                                .filter { it.plan.state != ProfilePlan.State.removed }
                profilePlans.postValue(Resource.success(ArrayList(plans)))
                // The update call is made only when at least one non-removed plan was loaded.
                if (plans.isNotEmpty()) {
                    NCPCore.instance.billingKit
                            .controller
                            .updateProfilePlans(NCPCore.currentLanguage, false)
                }
            } catch (e: Exception) {
                profilePlans.postValue(Resource.error(e.message ?: e.toString(), null))
            }
        }
    }

    fun loadPlans() {
        // Each call sets the trigger and so reruns the catalog request.
        plansTrigger.value = ""
    }

    override fun onCleared() {
        super.onCleared()
        // clear disposes the subscription so plan events no longer touch this ViewModel once it is
        // cleared.
        bag.clear()
    }
}
