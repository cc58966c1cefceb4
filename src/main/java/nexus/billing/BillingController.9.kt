package nexus.billing

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import nexus.billing.methods.common.Descriptions
import nexus.billing.methods.requests.GetDescriptions
import nexus.core.controllers.NetworkController
import nexus.core.kit.AnyController
import nexus.core.methods.EndpointError
import nexus.core.util.Logger

class BillingController : AnyController() {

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
        // Turns the callback-based network request into a suspending call: the caller waits until
        // the callback resumes it, or stops waiting if its coroutine is cancelled.
        return suspendCancellableCoroutine { obs ->
            //create request object
            val params = GetDescriptions.Params(
                language,
                planIDs,
                serviceIDs,
                providerIDs,
                planCategoryIDs
            )
            val req = GetDescriptions(params)

            //send request object
            core.network.request(req, NetworkController.RequestType.SOCKET, 30) { resp: GetDescriptions.Response?, err: EndpointError? ->
                resp?.let {
                    obs.resume(resp.descriptions)
                }
                err?.let {
                    Logger.log("requestGetDescriptions", err)
                    // On error the caller gets an empty array, the same as a request that matched
                    // nothing; the error itself is only logged.
                    obs.resume(arrayOf())
                }
            }
        }
    }
}
