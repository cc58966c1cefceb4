/*
 * Saves descriptions received from the server into the local database and collects the saved
 * objects. Each incoming item is matched by id. An existing row is updated; otherwise a new
 * DescriptionObject is created with the item's id and language and then inserted.
 */
package nexus.billing

import com.bloomberg.selekt.android.SQLiteDatabase

import kotlin.jvm.internal.Lambda

import nexus.billing.methods.common.Descriptions
import nexus.billing.models.DescriptionObject

internal class DescriptionsSaveLambda(
    private val forSave: Array<Descriptions>,
    private val descriptions: ArrayList<DescriptionObject>
) : Lambda<Unit>(1), (SQLiteDatabase) -> Unit {

    override fun invoke(database: SQLiteDatabase) {
        try {
            forSave.forEach { descObj ->
                val findDescription = DescriptionObject.findBy(database, descObj.id)
                val notExist = findDescription == null
                val desc = (findDescription ?: DescriptionObject(descObj.id, descObj.language)).apply {
                    providerId = descObj.providerID
                    planId = descObj.planID
                    planCategoryId = descObj.planCategoryID
                    serviceId = descObj.serviceID
                    name = descObj.name
                    title = descObj.title
                    shortText = descObj.shortText
                    longText = descObj.longText
                    backgroundImage = descObj.backgroundImage
                    logo = descObj.logo
                    icon = descObj.icon
                }
                // The timestamp is stored in milliseconds, the unit DescriptionsQueryLambda
                // compares against descUpdateTime when deciding freshness.
                desc.updatedAt = System.currentTimeMillis().toDouble()

                if (notExist) desc.insert(database) else desc.update(database)
                descriptions.add(desc)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
