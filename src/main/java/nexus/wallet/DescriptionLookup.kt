/*
 * Reads the stored description for an id and hands it to the completion callback, or null when it
 * is missing, stale, in another language or unreadable.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase

import nexus.wallet.common.Descriptions
import nexus.wallet.models.DescriptionObject

/**
 * @suppress
 */
internal class DescriptionLookup(
    private val id: String,
    private val completion: (Descriptions?) -> Unit,
    private val language: String,
    private val controller: WalletController
) : (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) {
        val result: Descriptions? = try {
            DescriptionObject.findBy(db, id)?.run {
                // Freshness is age in milliseconds: an entry stored 5000 ms ago, with a
                // sourceUpdateTime of 60000, gives 5000 < 60000, so it is used.
                if (this.language == this@DescriptionLookup.language && (System.currentTimeMillis() - updatedAt) < controller.sourceUpdateTime) this.details
                else null
            }
        } catch (ex: Exception) {
            null
        }
        completion(result)
    }
}
