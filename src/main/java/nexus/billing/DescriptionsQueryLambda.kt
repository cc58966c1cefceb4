/*
 * Decides which descriptions can come from the local database and which must be fetched. For each
 * given plan, category, provider and service id it looks up a stored DescriptionObject in the
 * requested language. Entries younger than controller.descUpdateTime go into the shared
 * descriptions list. Missing or stale ids are written into the GetDescriptions.Params, so a
 * follow-up request asks only for those. Results travel through descriptions and getDesc, not
 * through the return value.
 */
package nexus.billing

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.jvm.internal.Lambda

import nexus.billing.methods.requests.GetDescriptions
import nexus.billing.models.DescriptionObject

internal class DescriptionsQueryLambda(
    private val planId: String?,
    private val categoryId: String?,
    private val providerIds: Array<String>?,
    private val serviceIds: Array<String>?,
    private val language: String,
    private val controller: BillingController,
    private val getDesc: GetDescriptions.Params,
    private val descriptions: ArrayList<DescriptionObject>
) : Lambda<Unit?>(1), (SQLiteDatabase) -> Unit? {

    override fun invoke(database: SQLiteDatabase): Unit? {
        return try {
            planId?.let { plan ->
                val find = DescriptionObject.findByPlan(database, plan, language)
                // A stored entry counts as stale once its age in milliseconds reaches
                // descUpdateTime, so an age exactly equal to the limit also triggers a refetch.
                if (find == null || System.currentTimeMillis() - find.updatedAt >= controller.descUpdateTime) {
                    getDesc.planIDs = arrayOf(plan)
                } else descriptions.add(find)
            }
            categoryId?.let { category ->
                val find = DescriptionObject.findByCategory(database, category, language)
                if (find == null || System.currentTimeMillis() - find.updatedAt >= controller.descUpdateTime) {
                    getDesc.planCategoryIDs = arrayOf(category)
                } else descriptions.add(find)
            }
            providerIds?.let { providers ->
                val findProviders = DescriptionObject.findByProviders(database, providers, language)
                    .filter { System.currentTimeMillis() - it.updatedAt < controller.descUpdateTime }
                descriptions.addAll(findProviders)
                if (findProviders.size < providers.size)
                    // Only ids with no fresh match on DescriptionObject.id are requested: for
                    // providers a, b, c where only a is fresh, providerIDs becomes b, c.
                    getDesc.providerIDs = providers.filter { !findProviders.any { d -> d.id == it} }.toTypedArray()
            }
            serviceIds?.let { services ->
                val findServices = DescriptionObject.findByServices(database, services, language)
                    .filter { System.currentTimeMillis() - it.updatedAt < controller.descUpdateTime }
                descriptions.addAll(findServices)
                if (findServices.size < services.size)
                    getDesc.serviceIDs = services.filter { !findServices.any { d -> d.id == it} }.toTypedArray()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
