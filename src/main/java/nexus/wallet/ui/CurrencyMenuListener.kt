/*
 * Handles a currency picked from a select menu: it resolves the currency, shows it in the
 * activity's currency view and amount field, then revalidates any amount already entered.
 */
package nexus.wallet.ui

import nexus.appui.utils.SelectMenuListener
import nexus.core.util.Currency
import nexus.wallet.common.Source

class CurrencyMenuListener(
    private val source: Source,
    private val activity: TransferActivity
) : SelectMenuListener {

    override fun onItemClick(position: Int) {}

    override fun onItemClick(position: Int, data: String?) {
        // A non-null data string is parsed by name; otherwise the position indexes
        // source.currencies, so menu order must match that list.
        val cur = data?.let { Currency.valueOf(it) } ?: source.currencies[position]

        with(activity) {
            currencyView.showData(cur)
            paySum.setCurrency(cur)

            paySum.amountAsDouble?.also { validateSum(it) }
        }
    }
}
