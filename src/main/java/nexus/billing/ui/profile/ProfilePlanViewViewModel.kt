/*
 * Keeps one profile plan in a LiveData field and runs billing operations on it, each returned as a
 * LiveData stream of Resource states. loadPlan sets profilePlanId first; its setter subscribes to
 * plan change events, and then the plan is fetched and posted into profilePlan. Every liveData
 * method emits a loading state, then success or error, and turns thrown exceptions into error
 * states. updateProfilePlan and setForwarding read the stored id, so they need loadPlan to have
 * run first. Subscriptions collect in bag, and route arrays are cached per service id.
 */
package nexus.billing.ui.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

import nexus.appui.utils.Resource
import nexus.billing.getBillingKit
import nexus.billing.methods.common.Route
import nexus.billing.methods.common.Verification
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.util.NotifyType

@OptIn(ExperimentalStdlibApi::class)
class ProfilePlanViewViewModel : ViewModel() {

    var actionVerify: Verification? = null
    var actionSelectAssets: Boolean? = null
    private var profilePlanId: String? = null
        // Each new id subscribes to plan change events and mirrors them into profilePlan
        set(value) {
                field = value
                value?.let{
                    getBillingKit(NCPCore.getInstance()).planChangeEvent.subscribe {
                        // The check reads profilePlanId when each event arrives, not the value the
                        // setter was given, so every subscription made so far matches the current
                        // id.
                        if (it.value.id == profilePlanId) when (it.type) {
                            NotifyType.Create, NotifyType.Update -> {
                                // postValue can be called from whatever thread delivers the event,
                                // and the value is applied on the main thread.
                                profilePlan.postValue(it.value)
                            }
                            NotifyType.Delete -> {
                                // A delete event for this id sets the observed plan to null, so
                                // observers must accept a null PlanObject.
                                profilePlan.postValue(null)
                            }
                        }
                    }.addTo(bag)
                }
        }

    /**
     * Keyed only by serviceId: the planId given to getPlanRoutes is not part of the key.
     */
    private val routes: HashMap<String, Array<Route>>  = hashMapOf()

    var profilePlan: MutableLiveData<PlanObject> = MutableLiveData()
    /**
     * Gathers the event subscriptions made by the profilePlanId setter.
     */
    val bag = CompositeDisposable()

    fun loadPlan(profilePlanId: String): LiveData<Resource<Boolean>> {
        // Set before the fetch, so change events for this id are mirrored even if the fetch fails.
        this.profilePlanId = profilePlanId
        return liveData {
            emit(Resource.loading(null))

            try {
                val result = getBillingKit(NCPCore.getInstance()).controller.getProfilePlan(profilePlanId)
                if (result != null) {
                    profilePlan.postValue(result)
                    emit(Resource.success(true))
                } else {
                    emit(Resource.error("not found", null))
                }

            } catch (ex: Exception) {
                // Falls back to toString when the exception has no message, so the error text is
                // never null.
                emit(
                    Resource.error(
                        ex.message ?: ex.toString(),
                        null
                    )
                )
            }
        }
    }

    fun deletePlan(profilePlanId: String) = liveData {
        emit(Resource.loading(null))

        try {
            val result = getBillingKit(NCPCore.getInstance()).controller.requestPlanRemove(profilePlanId)

            // The controller reports success as a Boolean here, so false becomes an error state
            // rather than an exception.
            if (result) {
                emit(Resource.success(true))
            } else {
                emit(Resource.error("not deleted", null))
            }

        } catch (ex: Exception) {
            emit(
                Resource.error(
                    ex.message ?: ex.toString(),
                    null
                )
            )
        }
    }

    fun activatePlan(profilePlanId:String) = liveData {
        emit(Resource.loading(null))

        try {
            val result = getBillingKit(NCPCore.getInstance()).controller.requestPlanActivate(profilePlanId)

            if (result != null) {
                // The activated plan replaces the observed one and is also returned as the success
                // data.
                profilePlan.postValue(result)
                emit(Resource.success(result))
            } else {
                emit(Resource.error("not activated", null))
            }

        } catch (ex: Exception) {
            emit(
                Resource.error(
                    ex.message ?: ex.toString(),
                    null
                )
            )
        }
    }

    fun updateProfilePlan() = liveData {
        // Loading carries false as data here, whereas the per-id methods above use null.
        emit(Resource.loading(false))
        try {
            // With no stored id the builder returns right after the loading emission, so observers
            // see loading and nothing after it.
            val plan = getBillingKit(NCPCore.getInstance()).controller.requestGetProfilePlan(profilePlanId ?: return@liveData)
            if (plan != null) {
                profilePlan.postValue(plan)
                emit(Resource.success(true))
            } else {
                emit(Resource.error("Plan not found", false))
            }
        } catch (ex: Exception) {
            // ex.toString() adds the exception class name to the message.
            emit(Resource.error(ex.toString(), false))
        }
    }

    fun setForwarding(forwarding:Boolean, serviceId:String) = liveData {
        emit(Resource.loading(false))
        try {
            // The stored id is used, not a parameter; a null id ends the stream after loading, as
            // in updateProfilePlan.
            val result = getBillingKit(NCPCore.getInstance()).controller.requestServiceForwarding(profilePlanId ?: return@liveData, serviceId, forwarding)
            if (result == null) {
                emit(Resource.error("Error", false))
            } else {
                emit(Resource.success(true))
            }
        } catch (ex: Exception) {
            emit(Resource.error(ex.toString(), false))
        }
    }

    suspend fun getPlanRoutes(planId: String, serviceId: String): Array<Route> {
        // Example: a first call for service "s1" fetches from the controller and stores the array;
        // later calls for "s1" return it without a request, whatever planId is passed.
        return routes[serviceId] ?: let {
            val data = getBillingKit(NCPCore.getInstance()).controller.requestPlanServiceRoutes(planId, serviceId)
            routes[serviceId] = data
            data
        }
    }

    fun activateService(profilePlanId: String, serviceId:String): LiveData<Resource<PlanObject>> = liveData {
        emit(Resource.loading(null))

        try {
            val result = getBillingKit(NCPCore.getInstance()).controller.requestPlanServiceActivate(profilePlanId, serviceId)

            // The updated plan is only emitted; profilePlan is not changed here.
            if (result != null) {
                emit(Resource.success(result))
            } else {
                emit(Resource.error("error activate service", null))
            }

        } catch (ex: Exception) {
            emit(
                Resource.error(
                    ex.message ?: ex.toString(),
                    null
                )
            )
        }
    }

    fun removeService(profilePlanId: String, serviceId:String): LiveData<Resource<PlanObject>> = liveData {
        emit(Resource.loading(null))

        try {
            val result = getBillingKit(NCPCore.getInstance()).controller.requestPlanServiceRemove(profilePlanId, serviceId)

            // As with activation, removing a service emits the result without posting it to
            // profilePlan.
            if (result != null) {
                emit(Resource.success(result))
            } else {
                emit(Resource.error("error remove service", null))
            }

        } catch (ex: Exception) {
            emit(
                Resource.error(
                    ex.message ?: ex.toString(),
                    null
                )
            )
        }
    }
 }
