package nexus.billing

import android.app.Application
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import nexus.billing.methods.requests.GetDescriptions
import nexus.billing.models.DescriptionObject
import nexus.core.kit.AnyController

class BillingController(
    application: Application,
    private var account: Account? = null
) : AnyController(application, account) {

    // Returns the cached descriptions; ids that are not cached yet are fetched
    // over the socket and saved to the database.
    suspend fun getDescriptions(
        planId: String?,
        categoryId: String?,
        providerIds: Array<String>?,
        serviceIds: Array<String>?,
        language: String?
    ): ArrayList<DescriptionObject> {
        // The same list is passed to both database steps, so both add to the returned value.
        val descriptions = ArrayList<DescriptionObject>()

        val getDesc = GetDescriptions.Params(language)
        // fills descriptions from the database and getDesc with the ids still missing
        core.database.run(SelectAllPlanIds(planId, categoryId, providerIds, serviceIds, language, this, getDesc, descriptions))

        // nothing left to fetch from the server
        if (
            getDesc.planIDs == null &&
            getDesc.planCategoryIDs == null &&
            getDesc.providerIDs == null &&
            getDesc.serviceIDs == null
        )
            return descriptions

        val response = core.network.request(GetDescriptions(getDesc))

        // If the response carries no result or no descriptions, nothing is saved and the caller
        // gets only the entries already cached.
        response.result?.descriptions?.let { forSave ->
            core.database.run(SaveDescriptions(forSave, descriptions))
        }

        return descriptions
    }

    suspend fun loadImage(fileId: String?, thumb: Boolean): Flow<File> {
        // The flow is cold, so LoadImageBlock runs only once a collector starts, and again for
        // every new collector.
        return flow(LoadImageBlock(fileId, thumb))
    }
}
