/*
 * Maps each Source to an observable of one (Source, Descriptions) pair. It requests descriptions
 * in the given language for that source's id alone, and SourceGetAllDescriptionsMapper then takes
 * the first result or fails.
 */
package nexus.wallet

import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source

internal class SourceGetAllSourceMapper(
    private val controller: WalletController,
    private val language: String,
) : Function<Source, ObservableSource<out Pair<Source, Descriptions>>> {
    override fun apply(source: Source): ObservableSource<out Pair<Source, Descriptions>> {
        return controller
            .getDescriptions(
                language,
                arrayOf(source.id)
            )
            .flatMap(SourceGetAllDescriptionsMapper(controller, source))
    }
}
