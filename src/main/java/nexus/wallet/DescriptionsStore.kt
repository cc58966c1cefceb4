/*
 * Saves each received description in the local database, keyed by its serviceID and stamped with
 * the language and the current time, then emits the whole array and completes the emitter.
 */
package nexus.wallet

import com.bloomberg.selekt.android.SQLiteDatabase

import io.reactivex.rxjava3.core.ObservableEmitter

import nexus.wallet.common.Descriptions
import nexus.wallet.methods.descriptions.DescriptionsGet
import nexus.wallet.models.DescriptionObject

/**
 * @suppress
 */
internal class DescriptionsStore(
    private val resp: DescriptionsGet.Response,
    private val obs: ObservableEmitter<Array<Descriptions>>,
    private val language: String
) : (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) {
        for (item in resp.descriptions) {
            // Items without a serviceID are not stored but are still part of the emitted array.
            item.serviceID?.let { id ->
                DescriptionObject.findBy(db, id)?.run {
                    this.language = this@DescriptionsStore.language
                    updatedAt = System.currentTimeMillis().toDouble()
                    details = item
                    update(db)
                } ?: DescriptionObject(id).run {
                    this.language = this@DescriptionsStore.language
                    updatedAt = System.currentTimeMillis().toDouble()
                    details = item
                    insert(db)
                }
            }
        }

        // Emission happens only after every write; a write that throws skips onNext and onComplete
        // and propagates to the caller.
        obs.onNext(resp.descriptions)
        obs.onComplete()
    }
}
