/*
 * Drives billing for the core's current account. Plans, profile plans, their services,
 * descriptions, voice mail and payments are requested from the server through core.network.
 * saveProfilePlan stores each returned profile plan through core.database and, when asked,
 * announces it on billingKit.planChangeEvent. Pushes for profile and profile-plan changes reach
 * profileUpdated and profilePlanUpdated through subscribers registered at construction, and the
 * pushes mutex lets only one push handler run at a time. getDescriptions is the shared cache path:
 * it reads stored descriptions, asks the server only for ids still missing and saves what comes
 * back. Many request methods encode a RequestModel with Moshi and register a WebSocketRequest
 * carrying a Timer and a completion handler; they suspend until a handler, the timer or an encode
 * failure resumes the caller.
 */
package nexus.billing

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.yookassa.launchYooKassaPayment
import com.yookassa.model.PaymentMethodType
import nexus.billing.methods.common.Descriptions
import nexus.billing.methods.common.Provider
import nexus.billing.methods.common.Route
import nexus.billing.methods.notifications.ProfilePlanUpdateNotify
import nexus.billing.methods.notifications.ProfileUpdateNotify
import nexus.billing.methods.plan.Plan
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.profile.ProfileService
import nexus.billing.methods.requests.GetDescriptions
import nexus.billing.methods.requests.GetProfile
import nexus.billing.methods.requests.plan.GetAllPlans
import nexus.billing.methods.requests.plan.GetPlan
import nexus.billing.methods.requests.plan.PlanSelect
import nexus.billing.methods.requests.plan.PlanServiceRoute
import nexus.billing.methods.requests.profileplan.GetProfilePlan
import nexus.billing.methods.requests.profileplan.ProfilePlanActivate
import nexus.billing.methods.requests.profileplan.ProfilePlanAssetSelect
import nexus.billing.methods.requests.profileplan.ProfilePlanAssets
import nexus.billing.methods.requests.profileplan.ProfilePlanRemove
import nexus.billing.methods.requests.profileplan.ProfilePlanRoute
import nexus.billing.methods.requests.profileplan.external.GetProfilePlanProviders
import nexus.billing.methods.requests.profileplan.external.ProfilePlanRegister
import nexus.billing.methods.requests.profileplan.external.ProfilePlanValidate
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceActivate
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceAdd
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceForwarding
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceRemove
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceSMS
import nexus.billing.methods.requests.profileplan.service.ProfilePlanServiceVoiceMailSet
import nexus.billing.methods.requests.voicemail.AddVoiceMail
import nexus.billing.methods.requests.voicemail.GetVoiceMail
import nexus.billing.methods.requests.voicemail.RemoveVoiceMail
import nexus.billing.methods.service.Service
import nexus.billing.models.DescriptionObject
import nexus.billing.models.PlanInfo
import nexus.billing.models.PlanObject
import nexus.core.NCPCore
import nexus.core.controllers.NetworkController
import nexus.core.controllers.account
import nexus.core.controllers.NetworkController.ConnectionState
import nexus.core.controllers.NetworkController.RequestType
import nexus.core.controllers.NetworkController.WebSocketRequest
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.methods.NetworkObject
import nexus.core.methods.RequestModel
import nexus.core.methods.ResponseModel
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.ByteString
import org.greenrobot.eventbus.EventBus

/**
 * Construction has a side effect on the core it is given. It writes two entries into
 * core.network.subscriptions, keyed by the notify method names, and replaces any subscriber
 * already stored under those keys. Every request method below reaches the server through
 * core.network and stores results through core.database, so both must be usable before any request
 * is made.
 */
public class BillingController(core: NCPCore): AnyController(core){
    /**
     * Told through onPlanActivate after a profile push has been applied. When it is null, the push
     * is still stored but nobody is called.
     */
    public var delegate: BillingDelegate? = null
    /**
     * The var property delegate already generates a JVM setter named setDelegate, so this function
     * is renamed to delegateSet on the JVM to keep the two signatures from clashing; Kotlin
     * callers still use setDelegate.
     */
    @JvmName("delegateSet") fun setDelegate(delegate: BillingDelegate?) { this.delegate = delegate }

    /**
     * Java-style accessor for the private tag. The tag holds the class's simple name, which is the
     * string BillingController unless the class is renamed.
     */
    fun getTAG(): String = TAG
    private val TAG = BillingController::class.java.simpleName

    // One week in milliseconds
     internal val descUpdateTime = 60 * 60 * 24 * 7 * 1 * 1000

    /**
     * Has no initializer, so Kotlin requires the init block to assign it before construction ends.
     * The init block does that after both push subscribers are registered.
     */
    var planDelegate: BillingPlansDelegate

    /** Pushes are saved one after another, in the order they came: a later change is never overwritten by an earlier one. */
    private val pushes = Mutex()

    /**
     * Runs once per instance. After this block the network layer can route ProfileUpdateNotify and
     * ProfilePlanUpdateNotify pushes to this controller, because the subscribers are keyed by each
     * notify's method name.
     */
    init {
        // A throwaway notify instance is built only to read its method string, which becomes the
        // key under which the network layer finds the subscriber.
        core.network.subscriptions[ProfileUpdateNotify().method] =
            ProfileUpdateSubscriber(core.network, this)
        core.network.subscriptions[ProfilePlanUpdateNotify().method] =
            ProfilePlanUpdateSubscriber(core.network, this)

        // The plan delegate is handed this controller, so it can call the request methods below.
        planDelegate = PlanDelegate(this)
    }

    /**
     * Returns at once. Each push gets its own coroutine on the IO dispatcher, and the work waits
     * for the pushes lock, so two pushes never run handleProfileUpdate at the same time.
     */
    internal fun profileUpdated(params: ProfileUpdateNotify.Params) {
        CoroutineScope(Dispatchers.IO).launch {
            // The lock is released before the delegate is called, so a slow delegate does not hold
            // back the next push.
            pushes.withLock { handleProfileUpdate(params) }
            // Called only after the pushed plans are saved, and on the IO dispatcher, so UI work in
            // the delegate must switch threads.
            core.currentAccount?.accountId?.let { delegate?.onPlanActivate(it, true) }
        }
    }

    /**
     * An account switch starts no billing work here. Stored plans are cleared only through reSync.
     */
    override fun switchAccount(account: Account) {
    }

    /**
     * Socket state changes are not acted on here. Hand-built socket requests check
     * core.network.currentState themselves when they are sent.
     */
    override fun socketChange(state: NetworkController.ConnectionState) {
    }

    /**
     * Uses the same lock as profileUpdated, so profile pushes and profile-plan pushes are applied
     * strictly one after another. Unlike profileUpdated, no delegate call follows.
     */
    internal fun profilePlanUpdated(params: ProfilePlanUpdateNotify.Params) {
        CoroutineScope(Dispatchers.IO).launch {
            pushes.withLock { handleProfilePlanUpdate(params) }
        }
    }

    /**
     * Fire and forget: the caller returns before anything is cleared.
     */
    override fun reSync() {

        CoroutineScope(Dispatchers.IO).launch {
            // DeleteAllPlanData runs before the plans are fetched again.
            core.database.run(DeleteAllPlanData)
            // If the delete leaves no stored plans for the current language, getProfilePlans takes
            // its network path. It then fetches the profile again and saves every plan without
            // sending change events.
            getProfilePlans(NCPCore.currentLanguage)
        }
    }

    /// Save Profile Plan
    suspend fun saveProfilePlan(language: String, plan: ProfilePlan, notify: Boolean): PlanObject? {

        // Returns null in three cases: the server has no plan for plan.planID, no descriptions are
        // found, or anything in the block throws. A plan is written to the database only after at
        // least one description is found.
        try {

            // Request Plan Over Socket
            val result = core.network.request(GetPlan(GetPlan.Params(plan.planID)))

            // Stop, If No Plan Returned
            val response = result.result ?: return null

            // Create Plan Declaration
            val planValue = PlanInfo(response.id, response.name, response.provider,
                response.category, response.verificationRequired, response.type,
                response.services)

            // Create Service ID Array
            val serviceIDs = ArrayList(plan.services.map { it.serviceID })
            // Merges the profile plan's own service ids with the public plan's services;
            // distinct() removes duplicates before the descriptions call. Example: profile
            // services [a, b] plus plan services [b, c] become [a, b, b, c], which is sent as [a,
            // b, c].
            serviceIDs.addAll(response.services.map { it.id })

            // Create Description Request
            val descriptions = getDescriptions(plan.planID, planValue.category.id,
                arrayOf(planValue.provider.id), serviceIDs.distinct().toTypedArray(), language)

            // Check Descriptions
            if (descriptions.isNotEmpty()) {

                // Modify Holder
                planValue.descriptions = descriptions

                // Save Plan; the database task assigns the saved plan and whether it was an update
                val savedPlan = Ref.ObjectRef<PlanObject>()
                // Stays true unless no stored profile plan is found, so the notification reports
                // Update; an insert reports Create.
                val update = Ref.BooleanRef().apply { element = true }
                // The database action fills savedPlan and may set update to false. Both refs are
                // read straight after run returns, so the notify step relies on run having
                // finished the action by then.
                core.database.run(SaveProfilePlanDatabaseAction(savedPlan, plan, planValue, language, update))

                // Notify To Caller
                if (notify) {

                    // Check Plan
                    savedPlan.element?.let {

                        // Reached only when notify is true and the save produced a plan. A stored
                        // plan that was found and updated gives NotifyType.Update; a newly
                        // inserted one gives NotifyType.Create.
                        core.billingKit.planChangeEvent.accept(NotifyObject(if (update.element) NotifyType.Update else NotifyType.Create, it))

                    }

                }

                // May still be null if the database action assigned no plan.
                return savedPlan.element

            } else {

                // Error Logging
                Logger.log("saveProfilePlan", "Descriptions not found")
                // Nothing is saved in this case, even though the server did return the plan.
                return null

            }

        } catch (e: Exception) {

            // Every failure, whether from the network, description or database step, ends as a
            // null return. The exception is only printed, not rethrown.
            e.printStackTrace()
            return null

        }

    }

    // Reads the stored plans for the language. When none are stored, the plans are fetched
    // over the socket and saved; otherwise the stored plans get their descriptions filled in.
    suspend fun getProfilePlans (language: String): ArrayList<PlanObject> {
        // Filled in place by the database loader and then, if it stays empty, by the network
        // fallback.
        val purchases: ArrayList<PlanObject> = arrayListOf()
        // PlansLoader adds the plans stored for this language to purchases.
        core.database.run(PlansLoader(purchases, language))

        if (purchases.isEmpty()) {
            val loadRequest = GetProfile(GetProfile.Params())
            // Goes over the socket with timeout value 30, the same setting used by
            // requestGetPlanWithInfo and requestSelectPlan.
            val loadResponse = core.network.request(
                loadRequest,
                NetworkController.RequestType.SOCKET,
                30
            )

            if (loadResponse.result != null) {
                // Plans are saved one at a time and without change events. A plan whose save
                // returns null is left out of the result, so the list can be shorter than the
                // profile's plan count.
                for (plan in loadResponse.result!!.plans) {
                    val saved = saveProfilePlan (language, plan, false)

                    if (saved != null)
                        purchases.add(saved)
                }
            }

            if (loadResponse.error != null)
                // Result and error are checked separately, so a response carrying both is both
                // used and logged.
                Logger.log("getProfilePlans", loadResponse.error!!)
        } else {
            for (purchase in purchases)
                // Stored plans get their descriptions filled from the cache or the server. Only
                // services that are not removed are included, because publicServiceDesc keeps its
                // false default.
                fillDescriptions (purchase, language)
        }

        return purchases
    }

    /**
     * Returns at once; the work runs on a new IO coroutine. Nothing is reported back to the
     * caller, and failures only reach the log.
     */
    fun updateProfilePlans(language: String, force: Boolean) { CoroutineScope(Dispatchers.IO).launch {

        // No request type or timeout is given, so the network controller's defaults apply.
        val getProfile = core.network.request(GetProfile(GetProfile.Params()))

        getProfile.result?.also { profile ->

            try {

                // Filled by ProfilePlanCollector with the plans that need saving.
                val forUpdate = ArrayList<ProfilePlan>()

                // all plans when forced, otherwise only those not stored yet
                core.database.run(ProfilePlanCollector(force, forUpdate, profile))

                for(profilePlan in forUpdate) {
                    // notify is true here, so each plan that is saved sends a Create or Update
                    // event on planChangeEvent. saveProfilePlan catches its own exceptions, so one
                    // failing plan does not stop the rest.
                    saveProfilePlan(language, profilePlan, true)
                }

            } catch(e: Exception) {
                // Catches exceptions from the collector step, so a database failure there is
                // logged instead of ending the coroutine.
                Logger.log("updateProfilePlans", e)
            }
        }

        // Logged even when a result was also handled above.
        getProfile.error?.also { error ->
            Logger.log("updateProfilePlans", error)
        }
    }
    }


    // Asks the network for every plan, collects each plan's services and
    // descriptions, and returns the resulting list of PlanInfo.
    suspend fun requestAllPlans(language: String) : ArrayList<PlanInfo>{

        // Stays empty when the response has no result.
        val planInfoList = arrayListOf<PlanInfo>()
        val response = core.network.request(GetAllPlans(GetAllPlans.Params()))

        // Descriptions are fetched once per plan, one after another. Each call may hit both the
        // database and the network, so the total time grows with the number of plans.
        response.result?.plans?.forEach {
            plan ->
            val serviceIds = plan.services.map { it.id }.toTypedArray()
            val planInfo = PlanInfo(plan.id, plan.name, plan.provider, plan.category,
                plan.verificationRequired, plan.type, plan.services)
            planInfo.descriptions = getDescriptions(plan.id, plan.category.id, arrayOf(plan.provider.id), serviceIds, language)
            planInfoList.add(planInfo)
        }
        // An error is only logged. The caller gets whatever list was built, possibly empty.
        response.error?.let {
            Logger.log(it)
        }
        return planInfoList
    }

    /**
     * Turns the callback form of core.network.request into a suspend call. A result resumes the
     * caller with the plan; an error is logged and resumes it with null. Descriptions are not
     * loaded and nothing is stored.
     */
    suspend fun requestGetPlan(
        planId: String
    ): Plan? = suspendCancellableCoroutine<Plan?> { obs ->
        val req = GetPlan(GetPlan.Params(planId))
        core.network.request(req) { response ->
            response.result?.let { publicPlan ->
                obs.resume(publicPlan)
            }
            response.error?.let { err ->
                Logger.log("requestGetPlan", err)
                obs.resume(null)
            }
        }
    }

	/**
	 * Same lookup as requestGetPlan, but also attaches descriptions. The descriptions use
	 * NCPCore.currentLanguage, since no language parameter is taken.
	 */
	suspend fun requestGetPlanWithInfo(planId: String): PlanInfo? {
		var planInfo: PlanInfo? = null
		// Goes over the socket with timeout value 30. An error leaves planInfo null.
		val response = core.network.request(
			GetPlan(GetPlan.Params(planId)),
			type = NetworkController.RequestType.SOCKET,
			timeOut = 30
		)
		response.result?.let {
			planInfo = PlanInfo(
				planID =  it.id,
				name =  it.name,
				provider =  it.provider,
				category =  it.category,
				verificationRequired =  it.verificationRequired,
				type =  it.type,
				services =  it.services
			)
			// Runs right after planInfo is assigned, so the descriptions attach to the PlanInfo
			// built from this response.
			planInfo?.apply {
				// The service ids come from the public plan only, with the plan's one provider and
				// its category.
				this.descriptions = getDescriptions(
					planId = it.id,
					categoryId = it.category.id,
					providerIds = arrayOf(it.provider.id),
					serviceIds = it.services.map {
						it.id
					}.toTypedArray(),
					language = NCPCore.currentLanguage
				)
			}
		}
		// Logged under the requestGetPlan tag.
		response.error?.let {
			Logger.log("requestGetPlan", it)
		}
		return planInfo
	}

    /**
     * Gets the descriptions of plans, services and providers.
     *
     * @param language Chosen language.
     * @param planIDs Gets the description of the specified plans.
     * @param serviceIDs Gets the description of the specified services.
     * @param providerIDs Gets the description of the specified providers.
     * @param planCategoryIDs Gets the description of the specified plan categories.
     */
    suspend fun requestGetDescriptions(
        language: String,
        planIDs: Array<String>,
        serviceIDs: Array<String>,
        providerIDs: Array<String>,
        planCategoryIDs: Array<String>
    ): Array<Descriptions> {
        // Unlike getDescriptions, this goes straight to the server over the socket, with timeout
        // value 30. It reads no cached descriptions and stores nothing in the database.
        return suspendCancellableCoroutine { obs ->
            //create request object
            val params = GetDescriptions.Params(
                language,
                planIDs,
                serviceIDs,
                providerIDs,
                planCategoryIDs
            )
            // The five arrays are passed to the server unchanged; an empty array is sent as an
            // empty list.
            val req = GetDescriptions(params)

            //send request object
            core.network.request(req, NetworkController.RequestType.SOCKET, 30) { response ->
                val resp: GetDescriptions.Response? = response.result
                val err: EndpointError? = response.error
                resp?.let {
                    obs.resume(resp.descriptions)
                }
                // An error resumes the caller with an empty array. The caller therefore cannot
                // tell a failure from "no descriptions" except through the log.
                err?.let {
                    Logger.log("requestGetDescriptions", err)
                    obs.resume(arrayOf())
                }
            }
        }
    }

    /**
     * Fetches one profile plan over the socket and stores it with saveProfilePlan, without sending
     * a change event. Returns null when the server has no result or the save fails.
     */
    suspend fun requestGetProfilePlan(profilePlanId: String): PlanObject? {
        val profilePlan = core.network.request(
            GetProfilePlan(GetProfilePlan.Params(profilePlanId)),
            NetworkController.RequestType.SOCKET,
            30
        )

        // Stays null on an error response.
        var planObject: PlanObject? = null

        // Inside run, this is the returned ProfilePlan that is handed to saveProfilePlan.
        profilePlan.result?.run {
            try {
                // Any exception from the save is caught, so the caller gets null instead of an
                // exception.
                planObject = saveProfilePlan(NCPCore.currentLanguage, this, false)
            } catch (e: Exception){
                e.printStackTrace()
            }
        }

        // Logged, but the return value is still whatever the save produced, if anything.
        profilePlan.error?.run {
            Logger.log("requestGetProfilePlan", this)
        }

        return planObject
    }

    /**
     * Checks the local database first. Only a plan that is not stored causes a network round trip.
     */
    suspend fun getProfilePlan(profilePlanId: String): PlanObject? {

        val plan = Ref.ObjectRef<PlanObject?>()
        // ProfilePlanQueryLambda sets plan.element when a stored plan with this id exists, and
        // leaves it null otherwise.
        core.database.run(ProfilePlanQueryLambda(plan, profilePlanId))

        // Falls back to the server when the plan is not stored locally
        return plan.element?.also {
            // A stored plan gets fresh descriptions in the current language before it is returned.
            // Those descriptions can come from the cache or, for missing ids, from the server.
            fillDescriptions(it, NCPCore.currentLanguage)
        } ?: requestGetProfilePlan(profilePlanId)
    }

    /**
     * Replaces planObject.planInfo.descriptions in place and returns nothing.
     */
    private suspend fun fillDescriptions(planObject: PlanObject, language: String, publicServiceDesc: Boolean = false) {

        // Removed services are skipped. Example: services s1 active and s2 removed give [s1].
        val serviceIDs = planObject.plan.services
            .mapNotNull { if(it.state != ProfileService.State.removed) it.serviceID else null }
            .toMutableList()

        // When publicServiceDesc is true, the public plan's service ids are appended. No
        // distinct() is applied here, so an id in both lists appears twice in the request.
        if(publicServiceDesc) {
            serviceIDs.addAll(planObject.planInfo.services.map { it.id })
        }

        // One call covers the plan, its category, its one provider and the chosen services.
        planObject.planInfo.descriptions = getDescriptions(
            planObject.planInfo.planID,
            planObject.planInfo.category.id,
            arrayOf(planObject.planInfo.provider.id),
            serviceIDs.toTypedArray(),
            language
        )
    }

    // Selects an asset of a profile plan, then stores the plan sent back by the server.
    suspend fun requestPlanAssetsSelect(profilePlanId: String,serviceId: String,
        assetId: String): PlanObject? {


        // Identifies one asset of one service within the profile plan.
        var req = ProfilePlanAssetSelect(
            ProfilePlanAssetSelect.Params(
                profilePlanID = profilePlanId,
                serviceID = serviceId,
                assetID = assetId
            )
        )

        // Default request type and timeout.
        val response= core.network.request(req)

        var plan:PlanObject? = null

        // The plan is saved with notify true, so a Create or Update event follows a successful
        // save.
        response.result?.let{
            // The plan is stored under the current language.
            plan = saveProfilePlan(NCPCore.currentLanguage,it,true)
        }
        // An error is logged and the return stays null.
        response.error?.let{
            Logger.log("requestPlanAssetsSelect",it)

        }
       // Null when the server sent no result or when saveProfilePlan could not save the plan.
       return plan

    }



    //################################
    // Plan and Profile Plan
    //################################

    // Requests the assets of a profile plan over the socket and pairs each asset
    // with its matching description, if any.
    suspend fun requestPlanAssets(profilePlanId: String): List<Pair<Service, DescriptionObject?>> {

        // Request Profile Plan data
        val params = ProfilePlanAssets.Params(profilePlanId)
        // Goes over the socket with timeout value 30 seconds' worth, 30L.
        val planAssetsResponse = core.network.request(
            ProfilePlanAssets(params),
            type = NetworkController.RequestType.SOCKET,
            timeOut = 30L
        )
        // A missing result, with or without an error, gives an empty list; the error is not logged
        // here.
        val result = planAssetsResponse.result
            ?: return emptyList()

        // Each asset is a Service, paired below with its description.
        val assets = result.assets

        // Request descriptions
        val ids = assets
            .map { it.id }
            .toTypedArray()
        val lang = NCPCore.currentLanguage
        // Only the service filter is set; the plan, category and provider filters are null. The
        // asset ids are therefore looked up as service descriptions.
        val descriptions = getDescriptions(null, null, null, ids, lang)

        // Map service by id to possible description
        return assets
            .map { asset ->
                val assetDes = descriptions.firstOrNull { it.serviceId == asset.id }
                Pair(asset, assetDes)
            }
    }

    /**
     * Builds and sends the request by hand instead of through core.network.request. The caller is
     * resumed from PlanServiceRouteResponseCallback, PlanServiceRouteDecoder, the timeout task, or
     * the encode-failure path.
     */
    suspend fun requestPlanServiceRoutes(planId: String, serviceId: String): Array<Route> {

        return suspendCancellableCoroutine { obs ->
            var req = PlanServiceRoute(PlanServiceRoute.Params(planId, serviceId))
            // The type is fixed to SOCKET, so the when below takes the SOCKET branch.
            val requestType = NetworkController.RequestType.SOCKET
            when (requestType) {
                NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT -> {
                    try {


                        // On an HTTP path the request gets a fresh random id before it is encoded,
                        // so the id in the JSON matches the one the callback holds.
                        req.id = UUID.randomUUID().toString()
                        val requestModel = RequestModel<NetworkObject>(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                        // The token's type gives Moshi the parameterized RequestModel type it
                        // needs to pick an adapter for this generic model.
                        var adapter = core.network.core.json.adapter<RequestModel<NetworkObject>>(PlanServiceRouteRequestToken().type)
                        val json = adapter.toJson(requestModel)

                        Logger.log(
                                core.network.TAG,
                                "request: $json",
                                false
                        )
                        val httpUrl: String
                        val headers: Headers
                        // HTTP_DEFAULT uses the default config's headers and URL without auth. The
                        // other HTTP kinds use the account config, with auth only for HTTP_AUTH
                        // and the default API key passed along.
                        if (NetworkController.RequestType.HTTP_DEFAULT == requestType) {
                            headers = core.network.defaultConfig.getHeaders(false, true)
                            httpUrl = core.network.defaultConfig.httpUrl
                        } else {
                            headers = core.network.accountConfig.getHeaders(
                                    requestType == NetworkController.RequestType.HTTP_AUTH,
                                    true,
                                core.network.defaultConfig.apiKey
                            )
                            httpUrl = core.network.accountConfig.httpUrl
                        }
                        // OkHttp runs the call asynchronously. The callback, not this block,
                        // resumes obs once the server answers or the call fails.
                        core.network.apiClient.newCall(
                                Request.Builder()
                                        .headers(headers)
                                        .post(json.toRequestBody("UTF-8".toMediaTypeOrNull()))
                                        .url(httpUrl)
                                        .build()
                        ).enqueue(
                                PlanServiceRouteResponseCallback(
                                        core.network,
                                        req,
                                        obs
                                )
                        )


                    } catch (ex: Exception) {
                        Logger.log(
                                "${core.network.TAG}:encode",
                                ex,
                                true
                        )
                        // Built only to carry requestEncodeError. Its error is set, so the error
                        // branch logs it and the caller gets an empty route array.
                        val err = ResponseModel<PlanServiceRoute.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)

                        err.result?.let {
                            obs.resume(it.routes)
                        }
                        err.error?.let {

                            Logger.log("requestPlanServiceRoutes", it)
                            obs.resume(arrayOf<Route>())
                        }
                    }
                }
                // The socket path keeps the id the request object already has, and the completion
                // handler is found by that id in core.network.requests.
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val requestModel = RequestModel<NetworkObject>(
                            req.id,
                            req.version,
                            req.method,
                            req.params
                        )
                        // Uses a separate type token from the HTTP path to build the same
                        // RequestModel adapter.
                        var adapter = core.network.core.json.adapter<RequestModel<NetworkObject>>(PlanServiceRouteRequestTokenAlt().type)
                        val json = adapter.toJson(requestModel)

                        val timeOut = 30
                        val timer = Timer()
                        // The timer fires PlanServiceRouteTimeoutTask after 30 × 1000 = 30000 ms
                        // unless the timer is cancelled first.
                        timer.schedule(
                                PlanServiceRouteTimeoutTask(req, timer, core.network, obs),
                                timeOut * 1000L
                        )

                        // Bundles what the network layer needs to match a reply: the id, the
                        // encoded bytes, a sent flag, the timer, and the decoder that resumes obs.
                        val request = NetworkController.WebSocketRequest(
                                id = req.id,
                                byteString = ByteString.of(*json.toByteArray()),
                                sent = false,
                                timeOut = timer,
                                completion = PlanServiceRouteDecoder(
                                    req,
                                    core.network,
                                    obs,
                                )
                        )


                        // Registered before sending, so a reply that comes in right after
                        // sendRequest already finds its entry.
                        core.network.requests[req.id] = request

                        // The request is written to the socket only in SYNCED or CONNECTED. In any
                        // other state it stays in requests with sent false, and the timer still
                        // runs.
                        if (core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            core.network.socket.sendRequest(request.byteString)
                            // Marks the entry as sent after the write, so sent is true only for
                            // requests that actually went out.
                            request.sent = true
                            core.network.requests[req.id] = request
                            Logger.log(core.network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                        } else {
                            core.network.requests[req.id] = request
                        }


                    } catch (ex: Exception) {
                        Logger.log(
                                core.network.TAG,
                                ex.message ?: ex.toString(),
                                req.method,
                                true
                        )
                        // The result is passed as null and the error as requestEncodeError, so
                        // only the error branch runs and the caller gets an empty array.
                        val err = ResponseModel<PlanServiceRoute.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)


                        err.result?.let {
                            obs.resume(it.routes)
                        }
                        err.error?.let {

                            Logger.log("requestPlanServiceRoutes", it)
                            obs.resume(arrayOf<Route>())
                        }

                    }
                }
                else -> {}
            }

        }

    }


    /**
     * Asks the server to select the plan for this profile. The returned profile plan is saved with
     * notify true in the current language.
     */
    suspend fun requestSelectPlan(planId: String): PlanObject? {

        val req = PlanSelect(PlanSelect.Params(
            planID = planId
        ))
        // Sent over the socket with a 30 second timeout
        val response = core.network.request<PlanSelect.Params, PlanSelect.Response>(req, NetworkController.RequestType.SOCKET, 30)

        // Stays null when there is no result or the save fails.
        var plan: PlanObject? = null
        response.result?.let {
            plan = saveProfilePlan(NCPCore.currentLanguage, it, true)
        }
        response.error?.let {
            Logger.log("requestSelectPlan", it)
        }
        return plan

    }


    // Sends a plan removal request over the socket and reports whether the plan was removed.
    suspend fun requestPlanRemove(
        profilePlanId: String
    ): Boolean {
        // True only when the server confirms and the local delete removes the plan.
        var success = false
        val req = ProfilePlanRemove(ProfilePlanRemove.Params(
            profilePlanId
        ))

        // Socket request with the default timeout.
        val response = core.network.request(req, NetworkController.RequestType.SOCKET)

        if (response.result != null) {
            val removed = Ref.BooleanRef()
            // Deletes the row and sends the Delete event, so the plan list drops it.
            core.database.run(PlanRemoveTransaction(profilePlanId, removed, this))
            // Reflects whether the database step actually removed a stored plan. A confirmed
            // removal of a plan that was not stored therefore still returns false.
            success = removed.element
        }

        val error = response.error
        if (error != null) {
            Logger.log("requestPlanRemove", error)
            // An error forces false even if a result was also present and the local delete ran.
            success = false
        }

        return success
    }

    // Activates the given profile plan and stores the returned plan; returns null when no plan came back.
    suspend fun requestPlanActivate(profilePlanId: String): PlanObject? {

        // Activates a profile plan, then stores the returned plan with a change event. The request
        // is built and sent by hand, and the suspension resumes with a ResponseModel that is
        // always non-null: failures are folded into requestEncodeError.
        val requestParams = ProfilePlanActivate.Params(
            profilePlanId
        )
        val request = ProfilePlanActivate(requestParams)
        val networkController = this.core.network

        // Every path below resumes with a ResponseModel, never with an exception, so the code
        // after this block only checks result and error.
        val response = suspendCancellableCoroutine<ResponseModel<ProfilePlanActivate.Response>> { continuation ->

                val socketTimeOut: Long = 30L
                // Fixed to SOCKET, so the when takes the SOCKET branch with the 30-second timer.
                val requestType: RequestType = RequestType.SOCKET

                // Check the request type and handle accordingly
                when (requestType) {
                    RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {

                        try {

                            // HTTP replies are matched by OkHttp's call, so the id only needs to
                            // be fresh; it is set before encoding so the JSON carries it.
                            request.id = UUID.randomUUID().toString()

                            // Types.newParameterizedType builds
                            // RequestModel<ProfilePlanActivate.Params> at run time, which Moshi
                            // needs for a generic class.
                            val encodedRequest: String = networkController.core.json.adapter<RequestModel<NetworkObject>> (
                                Types.newParameterizedType(RequestModel::class.java, ProfilePlanActivate.Params::class.java)
                            ).toJson (
                                RequestModel (
                                    request.id,
                                    request.version,
                                    request.method,
                                    request.params
                                )
                            )

                            Logger.log (tag = networkController.TAG, message = "request: $encodedRequest", send = false)

                            val headers = if (RequestType.HTTP_DEFAULT == requestType) {
                                networkController.defaultConfig.getHeaders(false, true)
                            } else {
                                networkController.accountConfig.getHeaders (
                                    true == (requestType == RequestType.HTTP_AUTH),
                                    true,
                                    networkController.defaultConfig.apiKey
                                )
                            }

                            val httpRequest = Request.Builder().let {

                                it.headers(headers)

                                it.post (
                                    encodedRequest.toRequestBody(
                                        "UTF-8".toMediaTypeOrNull()
                                    )
                                )

                                val urlRequest = if (RequestType.HTTP_DEFAULT == requestType) {
                                    networkController.defaultConfig.httpUrl
                                } else {
                                    networkController.accountConfig.httpUrl
                                }

                                it.url(urlRequest)
                                it.build()
                            }

                            // Both OkHttp callbacks run on OkHttp's threads, not the caller's.
                            networkController.apiClient.newCall(httpRequest).enqueue(object : Callback {

                                override fun onFailure(call: Call, e: IOException) {
                                    // isActive is false once the continuation has been resumed or
                                    // cancelled. The check keeps a late callback from resuming
                                    // twice, which a CancellableContinuation rejects with an
                                    // exception.
                                    if (continuation.isActive) {
                                        continuation.resume(
                                            ResponseModel(
                                                request.method,
                                                request.id,
                                                request.version,
                                                null,
                                                EndpointError.requestEncodeError
                                            )
                                        )
                                    }
                                }

                                // Any reply, whatever its HTTP status, is decoded the same way.
                                override fun onResponse(call: Call, response: Response) {
                                    val responseAdapter: JsonAdapter<ResponseModel<ProfilePlanActivate.Response>> = networkController.core.json.adapter(
                                        Types.newParameterizedType(ResponseModel::class.java, ProfilePlanActivate.Response::class.java)
                                    )
                                    // A missing body, malformed JSON or an adapter failure all
                                    // become null, which the fallback below turns into
                                    // requestEncodeError.
                                    val responseModel = runCatching {
                                        response.body?.string()?.let { body -> responseAdapter.fromJson(body) }
                                    }.getOrNull()

                                    if (continuation.isActive) {
                                        continuation.resume(
                                            responseModel ?: ResponseModel(
                                                request.method,
                                                request.id,
                                                request.version,
                                                null,
                                                EndpointError.requestEncodeError
                                            )
                                        )
                                    }
                                }
                            })

                        } catch (exception: Exception) {
                            // Reached when encoding or building the call throws, before anything
                            // was sent.
                            Logger.log("${networkController.TAG}:encode", exception, true)
                            continuation.resume(
                                ResponseModel(
                                    request.method,
                                    request.id,
                                    request.version,
                                    null,
                                    EndpointError.requestEncodeError
                                )
                            )
                        }
                    }

                    RequestType.SOCKET -> {

                        val network = networkController

                        try {

                            // Encode the EndpointRequestType to a JSON string
                            val requestJson: String = network.core.json.adapter<RequestModel<NetworkObject>> (
                                Types.newParameterizedType(RequestModel::class.java, ProfilePlanActivate.Params::class.java)
                            ).toJson (
                                RequestModel (
                                    request.id,
                                    request.version,
                                    request.method,
                                    request.params
                                )
                            )


                            // Create a Timer task for socket timeout
                            val timerTask = Timer()
                            // On timeout the pending entry is removed, so a late reply no longer
                            // finds a handler. The task then cancels its own timer and resumes
                            // with requestEncodeError, the same error an encode failure gives.
                            val timeOutTask: TimerTask = object : TimerTask() {
                                override fun run() {
                                    network.requests.remove(request.id)
                                    timerTask.cancel()
                                    if (continuation.isActive) {
                                        continuation.resume(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestEncodeError))
                                    }
                                }
                            }

                            // Schedule the timeout task
                            timerTask.schedule(timeOutTask, (socketTimeOut * 1000))

                            // Positional arguments: id, encoded bytes, not yet sent, the timer,
                            // and the completion that decodes the reply JSON.
                            val webSocketRequest = NetworkController.WebSocketRequest(
                                request.id,
                                ByteString.of(*requestJson.toByteArray()),
                                false,
                                timerTask,
                                { responseJson ->
                                    val responseAdapter: JsonAdapter<ResponseModel<ProfilePlanActivate.Response>> = network.core.json.adapter(
                                        Types.newParameterizedType(ResponseModel::class.java, ProfilePlanActivate.Response::class.java)
                                    )
                                    // A reply that fails to decode becomes null and then the
                                    // requestEncodeError fallback.
                                    val responseModel = runCatching { responseAdapter.fromJson(responseJson) }.getOrNull()

                                    // Guards against the timeout task having already resumed the
                                    // continuation.
                                    if (continuation.isActive) {
                                        continuation.resume(responseModel ?: ResponseModel(request.method, request.id, request.version, null, EndpointError.requestEncodeError))
                                    }
                                }
                            )

                            // Registered before the send so the completion can be found by id as
                            // soon as a reply arrives.
                            network.requests[request.id] = webSocketRequest

                            // Sent only when the socket is SYNCED or CONNECTED; otherwise the
                            // entry waits in requests with sent false until a reply or the timer
                            // ends it.
                            if (
                                true == (network.currentState == NetworkController.ConnectionState.SYNCED) ||
                                true == (network.currentState == NetworkController.ConnectionState.CONNECTED)
                            ) {

                                network.socket.sendRequest(byteString = webSocketRequest.byteString)
                                webSocketRequest.sent = true

                                network.requests[request.id] = webSocketRequest
                                Logger.log(network.TAG, "sendRequest: $requestJson", send = false, type = Logger.LogType.Debug)

                            } else {

                                network.requests[request.id] = webSocketRequest

                            }

                        } catch (exception: Exception) {

                            Logger.log(network.TAG, exception.message ?: exception.toString(), request.method, true)
                            // Removes the entry if it was already registered and cancels its
                            // timer, so the timeout task cannot fire after this failure. If no
                            // entry exists yet, the ?. chain does nothing.
                            network.requests.remove(request.id)?.timeOut?.cancel()
                            continuation.resume(ResponseModel(request.method, request.id, request.version, null, EndpointError.requestEncodeError))

                        }
                    }
                    else -> {
                    }
                }
        }

        // A returned plan is saved in the current language with notify true. A null from
        // saveProfilePlan makes the whole method return null.
        val result = response.result?.let {
            val languageType = NCPCore.currentLanguage
            saveProfilePlan(
                languageType,
                it,
                true
            )
        }

        // Both encode failures and timeouts surface here as requestEncodeError and are logged.
        val error = response.error
        if (null != error) {
            Logger.log("requestPlanActivate", error)
        }

        // Null when no plan came back or the plan could not be saved.
        return result
    }


     // Adds a service to a profile plan and stores the plan returned by the server.
    suspend fun requestPlanServiceAdd(profilePlanId: String, serviceId: String): PlanObject? {
        // Default request type and timeout.
        val response = core.network.request(ProfilePlanServiceAdd(ProfilePlanServiceAdd.Params(profilePlanId, serviceId)))
        var result: PlanObject? = null
        response.result?.let {
            // Stored with notify true, so listeners on planChangeEvent see the added service.
            result = saveProfilePlan(NCPCore.currentLanguage, it, true)
        }
        response.error?.let {
            Logger.log("requestPlanServiceAdd", it)
        }
        // Null on error, when there is no result, or when the save fails.
        return result
    }

    /**
     * Finds the routes of the given type to a destination, over all plans or one profile plan, and
     * stores the packages' remaining units in the stored plans. Null when no result came back.
     */
    suspend fun requestProfilePlanRoute(type: ProfilePlanRoute.RouteType, destination: String, profilePlanId: String?): ProfilePlanRoute.Response? {
        // profilePlanId may be null, which sends the query without one.
        val response = core.network.request(ProfilePlanRoute(ProfilePlanRoute.Params(type, destination, profilePlanId)))
        response.result?.let {
            // ProfilePlanRouteApplier writes the remaining units from the response into the stored
            // plans before the response is returned.
            core.database.run(ProfilePlanRouteApplier(it))
        }
        response.error?.let {
            Logger.log("requestProfilePlanRoute", it)
        }
        // Returned even when an error was also logged, as long as a result exists.
        return response.result
    }

    // Activates a service of a profile plan and stores the plan returned by the server.
     suspend fun requestPlanServiceActivate(profilePlanId: String, profilePlanServiceId: String) : PlanObject? {
         // Names the profile plan and the one service in it to activate.
         val params = ProfilePlanServiceActivate.Params(
             profilePlanId,
             profilePlanServiceId
         )
         val req = ProfilePlanServiceActivate(params = params)
         // Explicit type arguments pin the params and response types for the generic request;
         // default type and timeout apply.
         val response = core.network.request<ProfilePlanServiceActivate.Params, ProfilePlanServiceActivate.Response>(req)
         val model = response.result
         if (model != null) {
             // Stored with notify true. The error check after it logs an error even when a result
             // came back.
             val data = saveProfilePlan(NCPCore.currentLanguage, model, true)
             response.error?.run { Logger.log("requestPlanServiceActivate", this) }
             return data
         } else {
             response.error?.run { Logger.log("requestPlanServiceActivate", this) }
         }
         // Reached only when the response had no result.
         return null
    }


    /**
     * Removes one service from a profile plan and stores the plan sent back, with notify true.
     */
    suspend fun requestPlanServiceRemove(profilePlanId: String, profilePlanServiceId: String): PlanObject? {
        val request = ProfilePlanServiceRemove(
            ProfilePlanServiceRemove.Params(
                profilePlanID = profilePlanId,
                profilePlanServiceID = profilePlanServiceId
            )
        )
        // Sent with the network controller's default request type and timeout
        val response: ResponseModel<ProfilePlanServiceRemove.Response> = core.network.request(request)
        var result: PlanObject? = null
        // Inside apply, this is the returned profile plan.
        response.result?.apply {
            val planLanguage = NCPCore.currentLanguage
            result = saveProfilePlan(planLanguage, this, true)
        }
        response.error?.apply {
            Logger.log("requestPlanServiceAdd", this)
        }
        // Null when there is no result or the save fails.
        return result
    }

    /**
     * Sends an SMS through a profile plan service and returns the server's response. Null means an
     * encode failure, an error reply or a timeout, depending on what SmsResponseHandler and
     * SmsTimeoutTask resume with. Nothing is stored locally.
     */
    suspend fun requestServiceSMS(
        profilePlanId: String,
        profilePlanServiceId: String,
        destination: String,
        body: String
    ): ProfilePlanServiceSMS.Response? = suspendCancellableCoroutine { obs ->
        val req = ProfilePlanServiceSMS(
            ProfilePlanServiceSMS.Params(
                profilePlanID = profilePlanId,
                profilePlanServiceID = profilePlanServiceId,
                destination = destination,
                body = body
            )
        )
        val thisNetwork = core.network
        // Fixed to SOCKET, so the SOCKET branch runs with a 30-second timer.
        val requestType = RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                try {
                    // A fresh id is set before encoding, so the JSON carries the id the callback
                    // holds.
                    req.id = UUID.randomUUID().toString()
                    val requestModel: RequestModel<ProfilePlanServiceSMS.Params> = RequestModel(
                        id = req.id,
                        version = req.version,
                        method = req.method,
                        params = req.params
                    )
                    // Type token for Moshi's RequestModel<ProfilePlanServiceSMS.Params> adapter on
                    // the HTTP path.
                    val requestModelType: Type = SmsRequestType().type
                    val jsonAdapter = thisNetwork.core.json.adapter<RequestModel<ProfilePlanServiceSMS.Params>>(requestModelType)
                    val requestJson = jsonAdapter.toJson(requestModel)
                    Logger.log(thisNetwork.TAG, "request: $requestJson", false)
                    val headers: Headers
                    val url: String
                    // HTTP_DEFAULT uses the default config without auth; the other HTTP kinds use
                    // the account config, with auth only for HTTP_AUTH.
                    if (requestType == RequestType.HTTP_DEFAULT) {
                        headers = thisNetwork.defaultConfig.getHeaders(
                            auth = false,
                            jsonContent = true
                        )
                        url = thisNetwork.defaultConfig.httpUrl
                    } else {
                        headers = thisNetwork.accountConfig.getHeaders(
                            jsonContent = true,
                            auth = requestType == RequestType.HTTP_AUTH,
                            defaultApiKey = thisNetwork.defaultConfig.apiKey
                        )
                        url = thisNetwork.accountConfig.httpUrl
                    }
                    val request = Request.Builder()
                        .headers(headers)
                        .post(requestJson.toRequestBody("UTF-8".toMediaTypeOrNull()))
                        .url(url).build()
                    // SmsResponseCallback receives the network controller, the request and the
                    // continuation, and resumes the caller when OkHttp answers.
                    thisNetwork.apiClient.newCall(request).enqueue(SmsResponseCallback(
                        networkController = thisNetwork,
                        request = req,
                        continuation = obs
                    ))
                } catch (e: Exception) {
                    Logger.log(thisNetwork.TAG + ":encode", e, true)
                    // Only the error is set, so the check below resumes the caller with null.
                    val encodeError = ResponseModel<ProfilePlanServiceSMS.Response>(
                        method = req.method,
                        id = req.id,
                        version = req.version,
                        error = EndpointError.requestEncodeError
                    )
                    encodeError.result?.let {
                        obs.resume(it)
                    }
                    if (encodeError.error != null){
                        obs.resume(null)
                    }
                }
            }

            RequestType.SOCKET -> {
                try {
                    val requestModel: RequestModel<ProfilePlanServiceSMS.Params> = RequestModel(
                        id = req.id,
                        version = req.version,
                        method = req.method,
                        params = req.params
                    )
                    // The socket path uses its own type token for the same RequestModel adapter.
                    val requestModelType: Type = SmsRequestType2().type
                    val jsonAdapter = thisNetwork.core.json.adapter<RequestModel<ProfilePlanServiceSMS.Params>>(requestModelType)
                    val requestJson = jsonAdapter.toJson(requestModel)
                    // time the request out after timeOut seconds
                    val timer = Timer()
                    // The timeout task fires after 1000 × 30 = 30000 ms unless the timer is
                    // cancelled.
                    timer.schedule(SmsTimeoutTask(
                        request = req,
                        timer = timer,
                        networkController = thisNetwork,
                        continuation = obs
                    ), 1000 * timeOut)
                    // Named arguments: the completion is SmsResponseHandler, and the timer rides
                    // along so a reply can cancel the pending timeout.
                    val webSocketRequest = WebSocketRequest(
                        id = req.id,
                        byteString = ByteString.of(*requestJson.toByteArray()),
                        sent = false,
                        completion = SmsResponseHandler(
                            request = req,
                            networkController = thisNetwork,
                            continuation = obs
                        ),
                        timeOut = timer
                    )
                    // Registered before any send, so the reply's id finds this entry.
                    thisNetwork.requests[req.id] = webSocketRequest
                    // Outside SYNCED and CONNECTED, the request is not written and keeps sent
                    // false. The timer started above still runs and can end the wait.
                    if (thisNetwork.currentState != ConnectionState.SYNCED &&
                        thisNetwork.currentState != ConnectionState.CONNECTED) {
                        thisNetwork.requests[req.id] = webSocketRequest  // not connected: leave it queued unsent
                    } else {
                        // After a successful write, the entry is marked sent and logged at debug
                        // level.
                        thisNetwork.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        thisNetwork.requests[req.id] = webSocketRequest
                        Logger.log(thisNetwork.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
                    }
                } catch (e: Exception) {
                    // Any exception while encoding, scheduling or sending lands here. The caller
                    // is resumed with null after logging.
                    Logger.log(thisNetwork.TAG, e.message ?: e.toString(), req.method, true)
                    val encodeError = ResponseModel<ProfilePlanServiceSMS.Response>(
                        method = req.method,
                        id = req.id,
                        version = req.version,
                        error = EndpointError.requestEncodeError
                    )
                    encodeError.result?.let {
                        obs.resume(it)
                    }
                    if (encodeError.error != null){
                        obs.resume(null)
                    }
                }
            }

            else -> {}
        }

    }

    /**
     * Turns call forwarding on or off for one profile plan service. The response handlers and the
     * timeout task receive this controller and both ids, so they can act on the stored plan as
     * well as resume the caller.
     */
    suspend fun requestServiceForwarding(
        profilePlanId: String,
        profilePlanServiceId: String,
        forwarding: Boolean
    ): ProfilePlanServiceForwarding.Response? = suspendCancellableCoroutine { obs ->
        val req = ProfilePlanServiceForwarding(
            ProfilePlanServiceForwarding.Params(
                profilePlanID = profilePlanId,
                profilePlanServiceID = profilePlanServiceId,
                forwarding = forwarding
            )
        )
        val thisNetwork = core.network
        // Fixed to SOCKET, so the SOCKET branch runs with a 30-second timer.
        val requestType = RequestType.SOCKET
        val timeOut = 30L
        when (requestType) {
            RequestType.HTTP, RequestType.HTTP_AUTH, RequestType.HTTP_DEFAULT -> {
                try {
                    req.id = UUID.randomUUID().toString()
                    val requestModel: RequestModel<ProfilePlanServiceForwarding.Params> = RequestModel(
                        id = req.id,
                        version = req.version,
                        method = req.method,
                        params = req.params
                    )
                    // Type token for Moshi's RequestModel<ProfilePlanServiceForwarding.Params>
                    // adapter on the HTTP path.
                    val requestModelType: Type = ServiceForwardingRequestType().type
                    val jsonAdapter = thisNetwork.core.json.adapter<RequestModel<ProfilePlanServiceForwarding.Params>>(requestModelType)
                    val requestJson = jsonAdapter.toJson(requestModel)
                    Logger.log(thisNetwork.TAG, "request: $requestJson", false)
                    val headers: Headers
                    val url: String
                    if (requestType == RequestType.HTTP_DEFAULT) {
                        headers = thisNetwork.defaultConfig.getHeaders(
                            auth = false,
                            jsonContent = true
                        )
                        url = thisNetwork.defaultConfig.httpUrl
                    } else {
                        headers = thisNetwork.accountConfig.getHeaders(
                            jsonContent = true,
                            auth = requestType == RequestType.HTTP_AUTH,
                            defaultApiKey = thisNetwork.defaultConfig.apiKey
                        )
                        url = thisNetwork.accountConfig.httpUrl
                    }
                    val request = Request.Builder()
                        .headers(headers)
                        .post(requestJson.toRequestBody("UTF-8".toMediaTypeOrNull()))
                        .url(url).build()
                    // Unlike the SMS callback, the forwarding callback also gets the controller
                    // and the plan and service ids.
                    thisNetwork.apiClient.newCall(request).enqueue(ServiceForwardingCallback(
                        networkController = thisNetwork,
                        request = req,
                        controller = this,
                        obs = obs,
                        profilePlanId = profilePlanId,
                        profilePlanServiceId = profilePlanServiceId
                    ))
                } catch (e: Exception) {
                    Logger.log(thisNetwork.TAG + ":encode", e, true)
                    val encodeError = ResponseModel<ProfilePlanServiceForwarding.Response>(
                        method = req.method,
                        id = req.id,
                        version = req.version,
                        error = EndpointError.requestEncodeError
                    )
                    encodeError.result?.let {
                        // Runs only when the response model has a result. ServiceForwardingUpdate
                        // then writes it against the profile plan and service before the caller is
                        // resumed with it.
                        core.database.run(ServiceForwardingUpdate(
                            profilePlanId = profilePlanId,
                            resp = it,
                            controller = this,
                            profilePlanServiceId = profilePlanServiceId
                        ))
                        obs.resume(it)
                    }
                    // The encode-failure model has its error set, so the caller is resumed with
                    // null here.
                    if (encodeError.error != null){
                        obs.resume(null)
                    }
                }
            }

            RequestType.SOCKET -> {
                try {
                    val requestModel: RequestModel<ProfilePlanServiceForwarding.Params> = RequestModel(
                        id = req.id,
                        version = req.version,
                        method = req.method,
                        params = req.params
                    )
                    // The socket path uses its own type token for the same RequestModel adapter.
                    val requestModelType: Type = ServiceForwardingRequestTypeAlt().type
                    val jsonAdapter = thisNetwork.core.json.adapter<RequestModel<ProfilePlanServiceForwarding.Params>>(requestModelType)
                    val requestJson = jsonAdapter.toJson(requestModel)
                    // time the request out after timeOut seconds
                    val timer = Timer()
                    // Fires after 1000 × 30 = 30000 ms. The timeout task gets the same controller
                    // and ids as the response handler.
                    timer.schedule(ForwardingTimeoutTask(
                        request = req,
                        timer = timer,
                        networkController = thisNetwork,
                        controller = this,
                        continuation = obs,
                        profilePlanId = profilePlanId,
                        profilePlanServiceId = profilePlanServiceId
                    ), 1000 * timeOut)
                    // ForwardingResponseHandler decodes the reply. The timer is stored in the
                    // entry so the reply handling can stop it.
                    val webSocketRequest = WebSocketRequest(
                        id = req.id,
                        byteString = ByteString.of(*requestJson.toByteArray()),
                        sent = false,
                        completion = ForwardingResponseHandler(
                            request = req,
                            networkController = thisNetwork,
                            controller = this,
                            continuation = obs,
                            profilePlanId = profilePlanId,
                            profilePlanServiceId = profilePlanServiceId
                        ),
                        timeOut = timer
                    )
                    // Registered before sending, so a quick reply finds its entry.
                    thisNetwork.requests[req.id] = webSocketRequest
                    if (thisNetwork.currentState != ConnectionState.SYNCED &&
                        thisNetwork.currentState != ConnectionState.CONNECTED) {
                        thisNetwork.requests[req.id] = webSocketRequest  // not connected: leave it queued unsent
                    } else {
                        // Written to the socket only in SYNCED or CONNECTED, then marked sent.
                        thisNetwork.socket.sendRequest(webSocketRequest.byteString)
                        webSocketRequest.sent = true
                        thisNetwork.requests[req.id] = webSocketRequest
                        Logger.log(thisNetwork.TAG, "sendRequest: $requestJson", false, Logger.LogType.Debug)
                    }
                } catch (e: Exception) {
                    // Any failure while encoding, scheduling or sending is logged, and the caller
                    // gets null.
                    Logger.log(thisNetwork.TAG, e.message ?: e.toString(), req.method, true)
                    val encodeError = ResponseModel<ProfilePlanServiceForwarding.Response>(
                        method = req.method,
                        id = req.id,
                        version = req.version,
                        error = EndpointError.requestEncodeError
                    )
                    encodeError.result?.let {
                        core.database.run(ServiceForwardingUpdate(
                            profilePlanId = profilePlanId,
                            resp = it,
                            controller = this,
                            profilePlanServiceId = profilePlanServiceId
                        ))
                        obs.resume(it)
                    }
                    if (encodeError.error != null){
                        obs.resume(null)
                    }
                }
            }

            else -> {}
        }

    }

    /**
     * Request sets voice mail.
     *
     * @param profilePlanId   An ID of the profile plan.
     * @param profilePlanServiceId   An ID of the profile plan service.
     * @param id   An ID for voice mail to set.
     *
     * @return the response, or null on error
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun requestSetVoiceMail(
        profilePlanId: String,
        profilePlanServiceId: String,
        id: String
    ): ProfilePlanServiceVoiceMailSet.Response? {
        // Follows the same hand-built pattern as requestServiceForwarding. The response handlers
        // get this controller and both ids, and a result is written through
        // SetVoiceMailPlanUpdate.
        return suspendCancellableCoroutine { obs ->
            //Build request
            val params = ProfilePlanServiceVoiceMailSet.Params(profilePlanId, profilePlanServiceId, id)
            val req = ProfilePlanServiceVoiceMailSet(params)
            //Sent over the socket, with a timeout in seconds
            val type = NetworkController.RequestType.SOCKET
            // Seconds; multiplied by 1000 when the timer is scheduled.
            val timeOut = 30L
            when (type) {
                NetworkController.RequestType.HTTP_DEFAULT,
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH -> {
                    try {
                        // HTTP path: a fresh id is set before encoding.
                        req.id = UUID.randomUUID().toString()
                        val request = RequestModel(req.id, req.version, req.method, req.params)
                        // SetVoiceMailRequestToken supplies the generic RequestModel type Moshi
                        // needs on the HTTP path.
                        val json = core.network.core.json.adapter<RequestModel<ProfilePlanServiceVoiceMailSet.Params>>(SetVoiceMailRequestToken().type).toJson(request)
                        Logger.log(core.network.TAG, "request: $json", false)
                        // Same header rule as the other hand-built requests: the default config
                        // for HTTP_DEFAULT, otherwise the account config with auth only for
                        // HTTP_AUTH.
                        val headers = if(type == NetworkController.RequestType.HTTP_DEFAULT)
                            core.network.defaultConfig.getHeaders(false, true)
                        else
                            core.network.accountConfig.getHeaders(
                                type == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                core.network.defaultConfig.apiKey
                            )
                        val endpoint = if(type == NetworkController.RequestType.HTTP_DEFAULT)
                            core.network.defaultConfig.httpUrl
                        else
                            core.network.accountConfig.httpUrl
                        val httpRequest = Request.Builder().headers(headers)
                            .post(json.toRequestBody("UTF-8".toMediaTypeOrNull()))
                            .url(endpoint)
                            .build()
                        val call = core.network.apiClient.newCall(httpRequest)
                        // this@BillingController names the controller, since plain this inside the
                        // suspend block would not. The callback gets it together with both ids.
                        call.enqueue(SetVoiceMailCallback(core.network, req, this@BillingController, obs, profilePlanId, profilePlanServiceId))
                    }
                    catch (e : Exception){
                        Logger.log(core.network.TAG + ":encode", e, true)
                        val response = ResponseModel<ProfilePlanServiceVoiceMailSet.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)
                        //Request failed on error
                        val responseResult = response.result
                        if (responseResult != null) {
                            // Stores the voice mail setting against the profile plan and service
                            // before the caller is resumed with the result.
                            core.database.run(SetVoiceMailPlanUpdate(profilePlanId, responseResult, this@BillingController, profilePlanServiceId))
                            obs.resume(responseResult)
                        }
                        if (response.error != null)
                        //Request failed on error
                            obs.resume(null)
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val request = RequestModel(req.id, req.version, req.method, req.params)
                        val json = core.network.core.json.adapter<RequestModel<ProfilePlanServiceVoiceMailSet.Params>>(SetVoiceMailRequestToken2().type).toJson(request)
                        // A new Timer per request; the timeout task gets the same controller and
                        // ids as the decoder.
                        val timer = Timer()
                        //Add a timeer for this request
                        timer.schedule(SetVoiceMailTimeout(req, timer, core.network, this@BillingController, obs, profilePlanId, profilePlanServiceId), 1000 * timeOut)
                        //Add the request
                        val webSocketRequest = NetworkController.WebSocketRequest(req.id, ByteString.of(*json.toByteArray()), false, timer, SetVoiceMailDecoder(req, core.network, this@BillingController, obs, profilePlanId, profilePlanServiceId))
                        //Try and send
                        core.network.requests[req.id] = webSocketRequest
                        // Sent only when the socket is SYNCED or CONNECTED; otherwise the entry
                        // waits in requests with sent false while the 30000 ms timer runs.
                        if(core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            core.network.socket.sendRequest(webSocketRequest.byteString)
                            webSocketRequest.sent = true
                            core.network.requests[req.id] = webSocketRequest
                            Logger.log(core.network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                        } else {
                            core.network.requests[req.id] = webSocketRequest
                        }
                    }
                    catch (e : Exception){
                        // Any failure while encoding, scheduling or sending is logged with the
                        // request's method name.
                        Logger.log(core.network.TAG, (e.message ?: e.toString()), req.method, true)
                        val response = ResponseModel<ProfilePlanServiceVoiceMailSet.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                        //Request failed on error
                        val responseResult = response.result
                        if (responseResult != null) {
                            core.database.run(SetVoiceMailPlanUpdate(profilePlanId, responseResult, this@BillingController, profilePlanServiceId))
                            obs.resume(responseResult)
                        }
                        if (response.error != null)
                        //Request failed on error
                            obs.resume(null)
                    }
                }
            }
        }
    }

    /**
     * Request adds voice mail.
     *
     * @param fileId   A file ID of the voice mail.
     * @param name   A name of the voice mail to create.
     *
     * @return the response, or null on error
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun requestAddVoiceMail(
        fileId: String,
        name: String
    ): AddVoiceMail.Response? {
        // Creates a voice mail from an uploaded file id and a name. Unlike requestSetVoiceMail,
        // nothing is written to the database; the caller just gets the server's response, or null.
        return suspendCancellableCoroutine { obs ->
            //Build request
            val params = AddVoiceMail.Params(fileId, name)
            val req = AddVoiceMail(params)
            //Sent over the socket, with a timeout in seconds
            val type = NetworkController.RequestType.SOCKET
            // Seconds; the timer below runs for 1000 × 30 = 30000 ms.
            val timeOut = 30L
            when (type) {
                NetworkController.RequestType.HTTP_DEFAULT,
                NetworkController.RequestType.HTTP,
                NetworkController.RequestType.HTTP_AUTH -> {
                    try {
                        // HTTP path: the request gets a fresh id before encoding.
                        req.id = UUID.randomUUID().toString()
                        val request = RequestModel(req.id, req.version, req.method, req.params)
                        // AddVoiceMailRequestType provides the generic RequestModel type for Moshi
                        // on the HTTP path; the socket path uses AddVoiceMailRequestToken.
                        val json = core.network.core.json.adapter<RequestModel<AddVoiceMail.Params>>(AddVoiceMailRequestType().type).toJson(request)
                        Logger.log(core.network.TAG, "request: $json", false)
                        val headers = if(type == NetworkController.RequestType.HTTP_DEFAULT)
                            core.network.defaultConfig.getHeaders(false, true)
                        else
                            core.network.accountConfig.getHeaders(
                                type == NetworkController.RequestType.HTTP_AUTH,
                                true,
                                core.network.defaultConfig.apiKey
                            )
                        val endpoint = if(type == NetworkController.RequestType.HTTP_DEFAULT)
                            core.network.defaultConfig.httpUrl
                        else
                            core.network.accountConfig.httpUrl
                        val httpRequest = Request.Builder().headers(headers)
                            .post(json.toRequestBody("UTF-8".toMediaTypeOrNull()))
                            .url(endpoint)
                            .build()
                        val call = core.network.apiClient.newCall(httpRequest)
                        // AddVoiceMailCallback resumes obs with the server's answer when OkHttp
                        // completes.
                        call.enqueue(AddVoiceMailCallback(core.network, req, obs))
                    }
                    catch (e : Exception){
                        Logger.log(core.network.TAG + ":encode", e, true)
                        val response = ResponseModel<AddVoiceMail.Response>(req.method, req.id, req.version, error = EndpointError.requestEncodeError)
                        //Request failed on error
                        val responseResult = response.result
                        if (responseResult != null) {
                            // Runs only when the encode-failure model carries a result.
                            obs.resume(responseResult)
                        }
                        if (response.error != null)
                        //Request failed on error
                            obs.resume(null)
                    }
                }
                NetworkController.RequestType.SOCKET -> {
                    try {
                        val request = RequestModel(req.id, req.version, req.method, req.params)
                        val json = core.network.core.json.adapter<RequestModel<AddVoiceMail.Params>>(AddVoiceMailRequestToken().type).toJson(request)
                        val timer = Timer()
                        //Add a timeer for this request
                        timer.schedule(AddVoiceMailTimeoutTask(req, timer, core.network, obs), 1000 * timeOut)
                        //Add the request
                        val webSocketRequest = NetworkController.WebSocketRequest(req.id, ByteString.of(*json.toByteArray()), false, timer, AddVoiceMailResponseHandler(req, core.network, obs))
                        //Try and send
                        core.network.requests[req.id] = webSocketRequest
                        // Sent only when the socket is SYNCED or CONNECTED; otherwise the entry
                        // stays queued with sent false.
                        if(core.network.currentState == NetworkController.ConnectionState.SYNCED || core.network.currentState == NetworkController.ConnectionState.CONNECTED) {
                            core.network.socket.sendRequest(webSocketRequest.byteString)
                            webSocketRequest.sent = true
                            core.network.requests[req.id] = webSocketRequest
                            Logger.log(core.network.TAG, "sendRequest: $json", false, Logger.LogType.Debug)
                        } else {
                            core.network.requests[req.id] = webSocketRequest
                        }
                    }
                    catch (e : Exception){
                        Logger.log(core.network.TAG, (e.message ?: e.toString()), req.method, true)
                        val response = ResponseModel<AddVoiceMail.Response>(req.method, req.id, req.version, null, EndpointError.requestEncodeError)
                        //Request failed on error
                        val responseResult = response.result
                        if (responseResult != null) {
                            obs.resume(responseResult)
                        }
                        if (response.error != null)
                        //Request failed on error
                            obs.resume(null)
                    }
                }
            }
        }
    }

	/**
	 * Deletes a voice mail by id and returns the server's response. Null means an encode failure,
	 * or whatever the response handler or timeout task resume with on an error or timeout.
	 */
	suspend fun requestRemoveVoiceMail(id: String): RemoveVoiceMail.Response? {
		return suspendCancellableCoroutine { obs ->
			val params = RemoveVoiceMail.Params(
				id = id
			)
			val req = RemoveVoiceMail(params)
			val network = core.network
			// The request type is fixed to SOCKET, so the SOCKET branch below runs.
			val request = NetworkController.RequestType.SOCKET
			val timeout = 30L
			when(request) {
				NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT-> {
					try {
						// HTTP path: a fresh id is set before encoding.
						req.id = UUID.randomUUID().toString()
						val requestObj = RequestModel(req.id, req.version, req.method, req.params )
						@Suppress("UNCHECKED_CAST")
						val typ = RemoveVoiceMailParamsTypeToken()
						// The encoded JSON string, despite the name endpoint, is what gets posted
						// as the body.
						val endpoint = network.core.json.adapter<RequestModel<RemoveVoiceMail.Params>>(typ.type).toJson(requestObj)
						Logger.log(network.TAG, "request: $endpoint", false)
						val headers: Headers
						val httpUrl: String
						if(request == NetworkController.RequestType.HTTP_DEFAULT){
							headers = network.defaultConfig.getHeaders(false, true)
							httpUrl = network.defaultConfig.httpUrl
						} else{
							headers = network.accountConfig.getHeaders(request == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
							httpUrl = network.accountConfig.httpUrl
						}
						val call = network.apiClient.newCall(Request.Builder()
							.headers(headers)
							.post(endpoint.toRequestBody("UTF-8".toMediaTypeOrNull()))
							.url(httpUrl)
							.build())
						// The callback resumes obs from OkHttp's thread.
						call.enqueue(RemoveVoiceMailResponseCallback(network,req,obs))
					} catch (ex: Exception) {
						Logger.log(network.TAG + ":encode", ex, true)
						val err = ResponseModel<RemoveVoiceMail.Response>(req.method, req.id,req.version, error = EndpointError.requestEncodeError)
						// Only the error is set, so the caller is resumed with null.
						err.result?.let { obs.resume(it) }
						err.error?.let { obs.resume(null) }
					}
				}
				NetworkController.RequestType.SOCKET -> {
					try {
						val requestObj = RequestModel(req.id, req.version, req.method, req.params )
						@Suppress("UNCHECKED_CAST")
						val typ = RemoveVoiceMailParamsTypeToken()
						val endpoint = network.core.json.adapter<RequestModel<RemoveVoiceMail.Params>>(typ.type).toJson(
							requestObj
						)
						val timer = Timer()
						val task = RemoveVoiceMailTimeoutTask(req, timer, network, obs)
						// Fires after 1000 × 30 = 30000 ms unless the timer is cancelled.
						timer.schedule(task, 1000 * timeout)
						// The RemoveVoiceMailResponseHandler completion is looked up by req.id
						// when the reply arrives.
						val webRequest = NetworkController.WebSocketRequest(
							req.id,
							ByteString.of(*endpoint.toByteArray()),
							false,
							timer,
							RemoveVoiceMailResponseHandler(req, network, obs)
						)
						network.requests[req.id] = webRequest
						if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
							network.requests[req.id] = webRequest
							// Leaves only the suspend block, not the function. The caller stays
							// suspended until the handler or the 30000 ms timer resumes it.
							return@suspendCancellableCoroutine
						}
						// Reached only in SYNCED or CONNECTED; the entry is marked sent after the
						// write.
						network.socket.sendRequest(webRequest.byteString)
						webRequest.sent = true
						network.requests[req.id] = webRequest
						Logger.log(network.TAG, "sendRequest: $endpoint", false, Logger.LogType.Debug)
					} catch (ex: Exception) {
						Logger.log(
							network.TAG,
							ex.message ?: ex.toString(),
							req.method,
							true
						)
						// Result null, error set, so the caller gets null after the log line.
						val err = ResponseModel<RemoveVoiceMail.Response>(req.method, req.id,req.version, null, EndpointError.requestEncodeError)
						err.result?.let { obs.resume(it) }
						err.error?.let { obs.resume(null) }
					}
				}
			}
		}
	}

	/**
	 * Loads the account's voice mail over the socket with no parameters. Nothing is stored
	 * locally.
	 */
	suspend fun requestGetVoiceMail(): GetVoiceMail.Response? {
		return suspendCancellableCoroutine { obs ->
			val params = GetVoiceMail.Params(

			)
			val req = GetVoiceMail(params)
			val network = core.network
			val request = NetworkController.RequestType.SOCKET
			// Fifteen seconds, half the 30 used by the other voice mail requests; the timer is
			// scheduled for 15000 ms.
			val timeout = 15L
			when(request) {
				NetworkController.RequestType.HTTP, NetworkController.RequestType.HTTP_AUTH, NetworkController.RequestType.HTTP_DEFAULT-> {
					try {
						// HTTP path: a fresh id is set before encoding.
						req.id = UUID.randomUUID().toString()
						val requestObj = RequestModel(req.id, req.version, req.method, req.params )
						@Suppress("UNCHECKED_CAST")
						val typ = GetVoiceMailRequestType()
						val endpoint = network.core.json.adapter<RequestModel<GetVoiceMail.Params>>(typ.type).toJson(requestObj)
						Logger.log(network.TAG, "request: $endpoint", false)
						val headers: Headers
						val httpUrl: String
						if(request == NetworkController.RequestType.HTTP_DEFAULT){
							headers = network.defaultConfig.getHeaders(false, true)
							httpUrl = network.defaultConfig.httpUrl
						} else{
							headers = network.accountConfig.getHeaders(request == NetworkController.RequestType.HTTP_AUTH, true, network.defaultConfig.apiKey)
							httpUrl = network.accountConfig.httpUrl
						}
						val call = network.apiClient.newCall(Request.Builder()
							.headers(headers)
							.post(endpoint.toRequestBody("UTF-8".toMediaTypeOrNull()))
							.url(httpUrl)
							.build())
						// GetVoiceMailCallback resumes obs with the parsed response or null.
						call.enqueue(GetVoiceMailCallback(network,req,obs))
					} catch (ex: Exception) {
						Logger.log(network.TAG + ":encode", ex, true)
						val err = ResponseModel<GetVoiceMail.Response>(req.method, req.id,req.version, error = EndpointError.requestEncodeError)
						// Only the error is set, so the caller is resumed with null.
						err.result?.let { obs.resume(it) }
						err.error?.let { obs.resume(null) }
					}
				}
				NetworkController.RequestType.SOCKET -> {
					try {
						val requestObj = RequestModel(req.id, req.version, req.method, req.params )
						@Suppress("UNCHECKED_CAST")
						val typ = GetVoiceMailRequestType()
						val endpoint = network.core.json.adapter<RequestModel<GetVoiceMail.Params>>(typ.type).toJson(
							requestObj
						)
						val timer = Timer()
						val task = GetVoiceMailTimeoutTask(req, timer, network, obs)
						// 1000 × 15 = 15000 ms.
						timer.schedule(task, 1000 * timeout)
						val webRequest = NetworkController.WebSocketRequest(
							req.id,
							ByteString.of(*endpoint.toByteArray()),
							false,
							timer,
							GetVoiceMailResponseHandler(req, network, obs)
						)
						// Registered before any send, so the reply's id finds this entry.
						network.requests[req.id] = webRequest
						if (network.currentState != NetworkController.ConnectionState.SYNCED && network.currentState != NetworkController.ConnectionState.CONNECTED) {
							network.requests[req.id] = webRequest
							// Returns from the suspend block only. The request waits in requests
							// with sent false until a reply or the timer ends it.
							return@suspendCancellableCoroutine
						}
						network.socket.sendRequest(webRequest.byteString)
						webRequest.sent = true
						network.requests[req.id] = webRequest
						Logger.log(network.TAG, "sendRequest: $endpoint", false, Logger.LogType.Debug)
					} catch (ex: Exception) {
						Logger.log(
							network.TAG,
							ex.message ?: ex.toString(),
							req.method,
							true
						)
						// Result null, error set, so the caller gets null after the log line.
						val err = ResponseModel<GetVoiceMail.Response>(req.method, req.id,req.version, null, EndpointError.requestEncodeError)
						err.result?.let { obs.resume(it) }
						err.error?.let { obs.resume(null) }
					}
				}
			}
		}
	}



    /**
     * Registers a profile plan with the given provider over the socket and
     * saves the returned plan in the current language.
     */
    suspend fun requestProfilePlanRegister(
        providerId: String,
        login: ProfilePlanRegister.Login?,
        validate: ProfilePlanRegister.Validate?,
    ): PlanObject?
    {
        // Either login or validate may be null. Both are passed as they are, and the server
        // decides what it accepts.
        val credentials = ProfilePlanRegister.Credentials(
            login = login,
            validated = validate,
        )
        val params = ProfilePlanRegister.Params(
            providerID = providerId,
            credentials = credentials,
        )
        val req = ProfilePlanRegister(params = params)

        val timeOutSeconds: Long = 30
        // Socket request with timeout value 30.
        val res = core.network.request(
            req,
            type = NetworkController.RequestType.SOCKET,
            timeOut = timeOutSeconds,
        )

        var plan: PlanObject? = null
        res.result?.let {
            val lang = NCPCore.currentLanguage
            // The registered plan is saved with notify true, so a Create or Update event follows.
            plan = saveProfilePlan(lang, it, true)
        }
        // ::requestProfilePlanRegister.name gives the function's own name as the log tag.
        res.error?.let { Logger.log(::requestProfilePlanRegister.name, it) }

        // Null on error or when the plan could not be saved.
        return plan
    }

    /**
     * Catches exceptions that escape coroutines launched in observerScope and prints them, instead
     * of passing them to the thread's default handler.
     */
    val unhandler: CoroutineExceptionHandler = CoroutineExceptionHandler { coroutineContext, throwable ->
        println("Unhandled exception: $throwable")
    }
    /**
     * Work launched here runs on the IO dispatcher with the handler above. The scope is not tied
     * to the caller's coroutine.
     */
    val observerScope = CoroutineScope(Dispatchers.IO + unhandler)

    /**
     * Read once at construction from core.network.
     */
    val networkController = core.network
    /**
     * Nothing is sent when this is called. The request goes out over the socket each time the
     * returned cold flow is collected, and the flow ends without emitting anything, as its type is
     * Flow<Nothing>.
     */
    fun requestCoinBuy(accountToken: String, balanceId: String, title: String, price: Int, payload: String, shopUid: String, shopSecret: String, method: String, currency: String, phone: String?) : Flow<Nothing> = flow {
        networkController.call(NetworkController.RequestType.SOCKET, CoinsBuy.Type, CoinsBuy.Params(CoinsBuy.Credentials(accountToken, balanceId), title, price, payload, shopUid, shopSecret, method, currency, phone))
            {
            }
    }

    /**
     * Like requestCoinBuy: the validation is sent only when the flow is collected, and the flow
     * emits nothing.
     */
    fun requestCoinsValidate(token: String, failureKey: String?) = flow<Nothing> {
        networkController.call(NetworkController.RequestType.SOCKET, CoinsValidatePay.Type, CoinsValidatePay.Params(token, failureKey))
            {
            }
    }


    //Yoomoney
    suspend fun changeProfilePlan(
        planId: String,
        login: com.yookassa.model.PaymentMethodType,
        autoPayment: Boolean?,
        event: (value: String) -> Unit
    ): Boolean {
        // The payment login is always a bank card with a fixed currency code and no further
        // details.
        val loginType =
            Login(PaymentMethodType.BANK_CARD, Amount("RUB", null), null, null, null, null)

        // Step one: requestProfilePlanConnect runs on observerScope, and its response, possibly
        // null, resumes this suspension.
        val request = suspendCancellableCoroutine<ProfilePlanConnect.Response?> { obs ->
            observerScope.launch(Dispatchers.IO) {
                // A phone block is sent only when autoPayment is non-null. It carries the fixed
                // return URL and the auto-connect flag.
                val phone: Phone? = autoPayment?.let {
                    Phone(
                        returnUrl = "https://www.app.example",
                        isAutoConnectPhone = it
                    )
                }
                // loginType.type is BANK_CARD as built above, so tempLogin is always loginType
                // here.
                val tempLogin = if (loginType.type == PaymentMethodType.BANK_CARD) loginType else null

                obs.resume(requestProfilePlanConnect(planId, tempLogin, phone))
            }
        }

        // Step two also runs on observerScope. Its result becomes the method's return value.
        return suspendCancellableCoroutine { obs ->
            observerScope.launch(Dispatchers.IO) {
                // The method name is compared in lower case, so any casing of the name matches.
                if (request != null && request.method?.lowercase().equals("yookassa")) {
                    if (request.confirmationUrl.isNullOrEmpty()) {
                        // An empty or missing confirmation URL is reported through event with a
                        // fixed marker string, and the method returns false.
                        event.invoke("Url_Empty")
                        obs.resume(false)
                    } else {
                        // Resumes with startYookassa's result, which is true once the payment
                        // screen has been launched.
                        obs.resume(runBlocking {
                            startYookassa(
                                this@BillingController.core.appContext,
                                request.confirmationUrl,
                                request.id,
                                event
                            )
                        })
                    }
                }
            }
        }
    }
    //endregion

    //region ProfilePlan Connect
    suspend fun requestProfilePlanConnect(
        planId: String,
        login: Login?,
        phone: Phone?
    ): ProfilePlanConnect.Response? = suspendCancellableCoroutine { obs ->
        val credentials = login?.let { ProfilePlanConnect.Credentials(it, phone) }
        // A null login leaves both credentials and params null.
        val params = login?.let { ProfilePlanConnect.Params(planId, credentials) }
        // req.params may be null here; the cast to NetworkObject below then throws inside the try,
        // and the caller gets an exception.
        val req = ProfilePlanConnect(params)
        val network = core.network
        // The subject is the constant SOCKET, so the SOCKET branch runs.
        when (NetworkController.RequestType.SOCKET) {
            NetworkController.RequestType.HTTP -> {
                try {
                    // HTTP path: a fresh id is set before encoding.
                    req.id = UUID.randomUUID().toString()
                    val requestModel = RequestModel(
                        req.id,
                        req.version,
                        req.method,
                        req.params as NetworkObject
                    )
                    val httpType = ProfilePlanConnectRequestType().type
                    val adapter: JsonAdapter<RequestModel<*>> =
                        network.core.json.adapter(httpType)
                    val content = adapter.toJson(requestModel)
                    Logger.log("${network.TAG}", "request: $content")
                    val callback: Callback =
                        ProfilePlanConnectHttpCallback(network, req, obs)
                    // Always uses the account config without auth on this path.
                    network.apiClient.newCall(
                        Request.Builder().headers(network.accountConfig.getHeaders(false, true, network.defaultConfig.apiKey))
                            .post(content.toRequestBody("UTF-8".toMediaTypeOrNull()))
                            .url(network.accountConfig.httpUrl).build()
                    ).enqueue(callback)
                } catch (ex: java.lang.Exception) {
                    Logger.log("${network.TAG}:encode", ex, true)
                    val responseModel: ResponseModel<ProfilePlanConnect.Response> =
                        ResponseModel(
                            req.method,
                            req.id,
                            req.version,
                            error = EndpointError.requestEncodeError
                        )
                    responseModel.result?.let {
                        obs.resume(it)
                    }
                    responseModel.error?.let {
                        Logger.log("requestProfilePlanConnect", it)
                        // Compiles only because EndpointError is a Throwable. The awaiting caller
                        // receives that EndpointError as a thrown exception instead of a null.
                        obs.resumeWithException(it)
                    }
                }
            }
            NetworkController.RequestType.SOCKET -> {
                try {
                    val requestModel: RequestModel<NetworkObject> = RequestModel(
                        req.id,
                        req.version,
                        req.method,
                        req.params as NetworkObject
                    )
                    val socketType = ProfilePlanConnectRequestTypeSocket().type
                    val adapter: JsonAdapter<RequestModel<*>> =
                        network.core.json.adapter(socketType)
                    val content = adapter.toJson(requestModel)
                    // Schedules the timeout task after 1000 × 60 = 60000 ms, twice the 30 seconds
                    // most other requests here use.
                    val timer = Timer()
                    timer.schedule(
                        ProfilePlanConnectTimeout(req, timer, network, obs),
                        1000 * 60L
                    )
                    // Encoded explicitly as UTF-8 bytes before wrapping in a ByteString.
                    val byteString = ByteString.of(*content.toByteArray(Charsets.UTF_8))
                    // The entry is registered with sent false before any send, and the socket
                    // callback is the completion.
                    network.requests[req.id] = NetworkController.WebSocketRequest(
                        req.id,
                        byteString,
                        false,
                        timer,
                        ProfilePlanConnectSocketCallback(req, network, obs)
                    )
                    // Written to the socket only in SYNCED or CONNECTED.
                    when (network.currentState) {
                        NetworkController.ConnectionState.SYNCED,
                        NetworkController.ConnectionState.CONNECTED -> {
                            network.socket.sendRequest(byteString)
                            // The entry is read back by id and marked sent after the write.
                            val request = network.requests[req.id]
                            if (request != null) {
                                request.sent = true
                            }
                            network.requests[req.id] = request as NetworkController.WebSocketRequest
                            Logger.log("${network.TAG}", "sendRequest: $content")
                        }

                        else -> {
                            network.requests[req.id] =
                                network.requests[req.id] as NetworkController.WebSocketRequest
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    // Any failure here, including the params cast, is logged and turned into an
                    // exception for the caller.
                    Logger.log("${network.TAG}", ex.message ?: ex.toString(), req.method, true)
                    val responseModel: ResponseModel<ProfilePlanConnect.Response> =
                        ResponseModel(
                            req.method,
                            req.id,
                            req.version,
                            error = EndpointError.requestEncodeError
                        )
                    responseModel.result?.let {
                        obs.resume(it)
                    }
                    responseModel.error?.let {
                        Logger.log("requestProfilePlanConnect", it)
                        obs.resumeWithException(it)
                    }
                }
            }
            else -> {}
        }
    }
    //endregion

    //region ProfilePlan Validate
    suspend fun requestProfilePlanValidate(
        providerId: String,
        login: ProfilePlanValidate.Login?,
        phone: String?
    ): ProfilePlanValidate.Response? = suspendCancellableCoroutine { obs ->
        val phoneToSend: ProfilePlanValidate.Phone? = phone?.let { ProfilePlanValidate.Phone(it) }
        val credentials = ProfilePlanValidate.Credentials(login, phoneToSend)
        val params = ProfilePlanValidate.Params(providerId, credentials)
        val req = ProfilePlanValidate(params)
        val network = core.network
        val type = NetworkController.RequestType.SOCKET
        // seconds until the pending socket request is failed
        val timeOut = 60L
        // The type is fixed to SOCKET above, so the SOCKET branch runs with the 60-second timer.
        when (type) {
            NetworkController.RequestType.HTTP,
            NetworkController.RequestType.HTTP_AUTH,
            NetworkController.RequestType.HTTP_DEFAULT -> {
                try {
                    // HTTP path: a fresh id is set before encoding.
                    req.id = UUID.randomUUID().toString()
                    val requestModel =
                        RequestModel(req.id, req.version, req.method, req.params as NetworkObject)
                    val httpType = ProfilePlanValidateRequestType().type
                    val adapter: JsonAdapter<RequestModel<*>> =
                        network.core.json.adapter(httpType)
                    val content = adapter.toJson(requestModel)
                    Logger.log("${network.TAG}", "request: $content", false)
                    val headers: Headers
                    val url: String
                    // HTTP_DEFAULT uses the default config without auth; the other HTTP kinds use
                    // the account config, with auth only for HTTP_AUTH.
                    if (type == NetworkController.RequestType.HTTP_DEFAULT) {
                        headers = network.defaultConfig.getHeaders(false, true)
                        url = network.defaultConfig.httpUrl
                    } else {
                        headers = network.accountConfig.getHeaders(
                            type == NetworkController.RequestType.HTTP_AUTH,
                            true,
                            network.defaultConfig.apiKey
                        )
                        url = network.accountConfig.httpUrl
                    }
                    val callback: Callback =
                        ProfilePlanValidateCallback(network, req, obs)
                    network.apiClient.newCall(
                        Request.Builder().headers(headers)
                            .post(content.toRequestBody("UTF-8".toMediaTypeOrNull()))
                            .url(url).build()
                    ).enqueue(callback)
                } catch (ex: java.lang.Exception) {
                    Logger.log("${network.TAG}:encode", ex, true)
                    val responseModel: ResponseModel<ProfilePlanValidate.Response> =
                        ResponseModel(
                            req.method,
                            req.id,
                            req.version,
                            error = EndpointError.requestEncodeError
                        )
                    responseModel.result?.let {
                        obs.resume(it)
                    }
                    responseModel.error?.let {
                        Logger.log("requestProfilePlanValidate", it)
                        // Unlike requestProfilePlanConnect, the error is wrapped in a plain
                        // Exception carrying only its message.
                        obs.resumeWithException(Exception(it.message))
                    }
                }
            }
            NetworkController.RequestType.SOCKET -> {
                try {
                    val requestModel: RequestModel<NetworkObject> = RequestModel(
                        req.id,
                        req.version,
                        req.method,
                        req.params as NetworkObject
                    )
                    val socketType = ProfilePlanValidateOtherRequestType().type
                    val adapter: JsonAdapter<RequestModel<*>> =
                        network.core.json.adapter(socketType)
                    val content = adapter.toJson(requestModel)
                    val timer = Timer()
                    // Fires after 1000 × 60 = 60000 ms unless the timer is cancelled.
                    timer.schedule(
                        ProfilePlanValidateTimeoutTask(req, timer, network, obs),
                        1000 * timeOut
                    )
                    val byteString = ByteString.of(*content.toByteArray(Charsets.UTF_8))
                    val webSocketRequest = NetworkController.WebSocketRequest(
                        req.id,
                        byteString,
                        false,
                        timer,
                        ProfilePlanValidateResponseHandler(req, network, obs)
                    )
                    // Registered before any send so the reply can find
                    // ProfilePlanValidateResponseHandler by id.
                    network.requests[req.id] = webSocketRequest
                    when (network.currentState) {
                        NetworkController.ConnectionState.SYNCED,
                        NetworkController.ConnectionState.CONNECTED -> {
                            // Sent only when SYNCED or CONNECTED, then marked sent and logged at
                            // debug level.
                            network.socket.sendRequest(webSocketRequest.byteString)
                            webSocketRequest.sent = true
                            network.requests[req.id] = webSocketRequest
                            Logger.log(
                                "${network.TAG}",
                                "sendRequest: $content",
                                false,
                                Logger.LogType.Debug
                            )
                        }

                        else -> {
                            network.requests[req.id] = webSocketRequest
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    // Encoding or sending failures are logged and the caller's await throws.
                    Logger.log("${network.TAG}", ex.message ?: ex.toString(), req.method, true)
                    val responseModel: ResponseModel<ProfilePlanValidate.Response> =
                        ResponseModel(
                            req.method,
                            req.id,
                            req.version,
                            error = EndpointError.requestEncodeError
                        )
                    responseModel.result?.let {
                        obs.resume(it)
                    }
                    responseModel.error?.let {
                        Logger.log("requestProfilePlanValidate", it)
                        obs.resumeWithException(Exception(it.message))
                    }
                }
            }
            else -> {}
        }
    }
    //endregion

    //Yoomoney
    fun startYookassa(
        activity: Context,
        confirmation: String?,
        paymentId: String,
        updateState: (value: String) -> Unit
    ): Boolean =
        confirmation?.let {
            // Registers this controller on the default EventBus before the payment screen opens.
            // Any @Subscribe methods of this class can then receive events posted while the
            // payment runs.
            EventBus.getDefault().register(this)
            // activity must be a FragmentActivity, or the cast throws ClassCastException before
            // anything is launched.
            launchYooKassaPayment(
                it,
                activity as FragmentActivity,
                paymentId,
                updateState
            )
            // A non-local return from startYookassa itself, allowed because let is inline.
            return true
        } ?: run {
            // No confirmation URL: updateState gets an empty string and the result is false,
            // without registering on EventBus.
            updateState.invoke("")
            false
        }



    // Get providers for user's plan
    suspend fun requestProfilePlanProviders(): List<Pair<Provider, DescriptionObject>> {
        // Asks for the providers the current profile can use.
        val request = GetProfilePlanProviders(GetProfilePlanProviders.Params())
        // Socket request with the default timeout; an error is not logged here.
        val response = core.network.request(request, NetworkController.RequestType.SOCKET)
        // No result gives an empty array, which leads to an empty list.
        val providers = response.result?.providers ?: arrayOf()
        val providerIds = providers.map { it.id }.toTypedArray()
        val language = NCPCore.currentLanguage
        // Only the provider filter is set, so the lookup returns provider descriptions.
        val descriptions =
            getDescriptions(
                planId = null,
                categoryId = null,
                providerIds = providerIds,
                serviceIds = null,
                language = language
            )
        val result = ArrayList<Pair<Provider, DescriptionObject>>()
        for (provider in providers) {
            // Providers without a matching description are left out. Example: providers [p1, p2]
            // with a description only for p2 give [(p2, descP2)], unlike requestPlanAssets, which
            // keeps assets with a null description.
            val description = descriptions.firstOrNull { it.providerId == provider.id }
            if (description != null) {
                result.add(Pair(provider, description))
            }
        }
        return result
    }

    // Returns the cached descriptions; ids that are not cached yet are fetched
    // over the socket and saved to the database.
    suspend fun getDescriptions(
        planId: String?,
        categoryId: String?,
        providerIds: Array<String>?,
        serviceIds: Array<String>?,
        language: String
    ): ArrayList<DescriptionObject> {
        // Filled first from the database, then with descriptions saved from the server reply.
        val descriptions = ArrayList<DescriptionObject>()

        // Starts with only the language set; the query step adds the ids that still need fetching.
        val getDesc = GetDescriptions.Params(language)
        // fills descriptions from the database and getDesc with the ids still missing
        core.database.run(DescriptionsQueryLambda(planId, categoryId, providerIds, serviceIds, language, this, getDesc, descriptions))

        // nothing left to fetch from the server
        if (
            getDesc.planIDs == null &&
            getDesc.planCategoryIDs == null &&
            getDesc.providerIDs == null &&
            getDesc.serviceIDs == null
        )
            // Every requested id was found locally, so no network request is made.
            return descriptions

        // Default request type and timeout.
        val response = core.network.request(GetDescriptions(getDesc))

        // DescriptionsSaveLambda gets both the server's descriptions and the result list. An error
        // response is neither logged nor retried, so the caller gets only what was cached.
        response.result?.descriptions?.let { forSave ->
            core.database.run(DescriptionsSaveLambda(forSave, descriptions))
        }

        // The same list that was filled in place by both database steps.
        return descriptions
    }

    /**
     * Suspending in signature only; building the flow does no loading work.
     */
    suspend fun loadImage(fileId: String, thumb: Boolean): Flow<File> {
        // The flow is cold, so loadImageFlow runs only once a collector starts, and again for
        // every new collector.
        return flow { loadImageFlow(fileId, thumb) }
    }
}
