/*
 * Reads stored descriptions for the given ids and passes them to the completion only while they
 * are fresh and in the requested language, otherwise an empty array.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase
import nexus.wallet.common.Descriptions
import nexus.wallet.models.DescriptionObject

internal class DescriptionsLocalLookup internal constructor(private val ids: Array<String>, private val completion: (Array<Descriptions>) -> Unit, private val language: String, private val controller: WalletController): Function1<SQLiteDatabase, Unit> {

    override fun invoke(db: SQLiteDatabase) {
        var desc: Array<Descriptions>

        try {
            val descs = DescriptionObject.findAll(
                db,
                ids
            )

            // Freshness is judged by the oldest entry: with sourceUpdateTime 60000 and the oldest
            // saved 90000 ms ago, all are dropped. Only that entry's language is checked.
            val lastUpdated = descs.minByOrNull { desc -> desc.updatedAt }

            if (lastUpdated != null && lastUpdated.language == language && (System.currentTimeMillis() - lastUpdated.updatedAt) < controller.sourceUpdateTime) {
                desc = descs.map { it.details }.toTypedArray()
            } else {
                desc = emptyArray()
            }
        } catch (e: Exception) {
            // A read failure counts as a miss; completion still runs.
            desc = emptyArray()
        }
        completion(desc)
    }

}
