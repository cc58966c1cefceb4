/*
 * Saves a profile plan locally after fetching the matching plan's full definition over the
 * network, along with descriptions for it. The fetched plan supplies the provider, category and
 * service list. The passed profile plan supplies status, verification, expiry, custom data and
 * usage figures. A profile plan row and a context plan row, both keyed by the plan ID, are written
 * inside one database task, which also records whether a stored row already existed. When notify
 * is set, the saved result is published as a Create or Update plan change event, and a missing
 * response, empty descriptions or any exception yields null.
 */
package nexus.billing

import nexus.billing.methods.plan.Plan
import nexus.billing.methods.profile.ProfilePlan
import nexus.billing.methods.profile.ProfileService
import nexus.billing.methods.requests.plan.GetPlan
import nexus.billing.models.PlanInfo
import nexus.billing.models.PlanObject
import nexus.core.kit.AnyController
import nexus.core.util.Logger
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType

/**
 * Reaches the network, the database and the billing kit through getCore().
 */
class BillingController : AnyController() {

    /// Save Profile Plan
    suspend fun saveProfilePlan(language: String, plan: ProfilePlan, notify: Boolean): PlanObject? {

        // Any exception thrown below, from the request or from the database work, is caught at the
        // end and turned into a null result.
        try {

            // Request Plan Over Socket
            val result = getCore().getNetwork().request(GetPlan(GetPlan.Params(plan.getPlanID())))

            // Stop, If No Plan Returned
            val response = result.result ?: return null

            // Create Plan Declaration
            val planValue = PlanInfo(response.getId(), response.getName(), response.getProvider(),
                response.getCategory(), response.getVerificationRequired(), response.getType(),
                response.getServices())

            // Create Service ID Array
            val serviceIDs = ArrayList(plan.getServices().map { it.getServiceID() })
            // Service IDs from the profile plan come first, then those of the fetched plan, and
            // duplicates are dropped in the call below; for example, profile [1, 2] plus fetched
            // [2, 3] gives [1, 2, 3].
            serviceIDs.addAll(response.getServices().map { it.getId() })

            // Create Description Request
            val descriptions = getDescriptions(plan.getPlanID(), planValue.getCategory().getId(),
                arrayOf(planValue.getProvider().getId()), serviceIDs.distinct().toTypedArray(), language)

            // Check Descriptions
            if (descriptions.isNotEmpty()) {

                // Modify Holder
                planValue.setDescriptions(descriptions)

                // Save Plan; the database task assigns the saved plan and whether it was an update
                var savedPlan: PlanObject? = null
                // Starts as true and is lowered to false only when no stored profile plan exists;
                // it then picks the event type at notification.
                var update = true
                getCore().getDatabase().run { database ->

                    // Load Profile Plan
                    var profilePlan = database.profilePlanDAO().getProfilePlan(plan.getPlanID())
                    update = true

                    // Load Context Plan
                    val contextPlanValue = database.contextPlanProDAO().getContextPlan(plan.getPlanID()) ?: ContextPlanPro()
                    // A context plan missing from storage is created fresh, and its plan ID is set
                    // in either case so the saved pair share one key.
                    contextPlanValue.planId = plan.getPlanID()

                    // Save Plan
                    if (profilePlan == null) {

                        // Create Profile Plan
                        profilePlan = ProfilePlan()
                        profilePlan.setPlanId(plan.getPlanID())
                        // Marks a first save, so the later notification is a Create rather than an
                        // Update.
                        update = false

                    }

                    // Save
                    profilePlan.apply {

                        setProviderId(planValue.getProvider().getId())
                        setChange(plan.getChange())
                        setActive(true)
                        setExpirationDate(plan.getExpirationDate())
                        setVerify(plan.getVerify())
                        setVerifyToken(plan.getVerifyToken())
                        setServices(plan.getServices().filter { !it.getRevoked() }.toTypedArray())

                        // Custom Data
                        setCustomStatus(plan.getCustomStatus() ?: Plan.Status.Default)
                        // Like the status below, a null custom status falls back to
                        // Plan.Status.Default.
                        setCustomData(plan.getCustomData())

                        // Status
                        setStatus(plan.getStatus() ?: Plan.Status.Default)
                        setDescriptions(planValue.getDescriptions())

                        // Plan Services
                        val services = planValue.getServices().toMutableList().map {

                            //Load Minute Usage
                            var minutesUsage = plan.getUsages().find { u -> u.getServiceID() == it.getId() }?.getValue() ?: 0L
                            // Usage comes from the usage entry whose service ID matches, defaults
                            // to 0 when none matches, and is raised to 0 when negative, so -5 is
                            // stored as 0.
                            if (minutesUsage < 0) { minutesUsage = 0 }

                            // Load Service
                            val service = ProfileService()
                            service.setServiceId(it.getId())
                            service.setUsage(minutesUsage)
                            service.setAbsolute(false)

                            // Return Service
                            return@map service

                        }.toTypedArray()
                        setServices(services)

                        // Save To Database
                        database.profilePlanDAO().setProfilePlan(this)
                        // savedPlan is assigned only after both writes return.
                        database.contextPlanProDAO().setContextPlan(contextPlanValue)

                        // Set Plan Object
                        savedPlan = PlanObject(this, contextPlanValue)

                    }

                }

                // Notify To Caller
                if (notify) {

                    // Check Plan
                    savedPlan?.let {

                        // Sent only when notify is true and the database task produced a plan; the
                        // update flag chooses Update or Create.
                        getCore().getBillingKit().getPlanChangeEvent().accept(NotifyObject(if (update) NotifyType.Update else NotifyType.Create, it))

                    }

                }

                // Null here means the database task never assigned a saved plan.
                return savedPlan

            } else {

                // Error Logging
                Logger.log("saveProfilePlan", "Descriptions not found")
                return null

            }

        } catch (e: Exception) {

            // The stack trace is printed and null is returned, the same result as a missing plan
            // or missing descriptions.
            e.printStackTrace()
            return null

        }

    }

}
