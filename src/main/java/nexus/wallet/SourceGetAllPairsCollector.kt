/*
 * Collects an array of values, keeping their order, into a list of Source–Descriptions pairs; an
 * empty array gives an empty list.
 */
package nexus.wallet

import io.reactivex.rxjava3.functions.Function

import nexus.wallet.common.Descriptions
import nexus.wallet.common.Source

internal object SourceGetAllPairsCollector :
    Function<Array<Any>, List<Pair<Source, Descriptions>>> {
    override fun apply(args: Array<Any>): List<Pair<Source, Descriptions>> {
        return mutableListOf<Pair<Source, Descriptions>>().apply {
            // An element that is not a Pair throws ClassCastException.
            args.forEach { pair ->
                add((pair as Pair<Source, Descriptions>))
            }
        }
    }
}
