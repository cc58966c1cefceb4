/*
 * Pairs one Source with the first Descriptions returned for it, or fails the stream with
 * descriptionsNotFound when the array is empty.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source

internal class SourceGetAllDescriptionsMapper(
    private val controller: WalletController,
    private val source: Source,
) : Function<Array<Descriptions>, ObservableSource<out Pair<Source, Descriptions>>> {
    override fun apply(descs: Array<Descriptions>): ObservableSource<out Pair<Source, Descriptions>> {
        // Only index 0 is used. An array of three Descriptions yields one pair built from the
        // first entry.
        val descriptions = descs.firstOrNull()
        val obs =
            if (descriptions != null) {
                Observable.just(Pair(source, descriptions))
            } else {
                Observable.error(WalletController.WalletControllerError.descriptionsNotFound.error)
        }
        return obs
    }
}
