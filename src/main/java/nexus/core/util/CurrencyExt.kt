/*
 * Converts integer minor-unit amounts to decimals using the currency's minorUnit and formats them
 * with two decimals and a currency mark.
 */
package nexus.core.util

/**
 * For example, 12345 with minorUnit 2 gives 123.45; any minorUnit outside 0 to 4 throws.
 */
fun Int.decimalValue(currency: Currency) = toFloat() / when (currency.minorUnit) {
    0 -> 1F
    1 -> 10F
    2 -> 100F
    3 -> 1000F
    4 -> 10000F
    else -> throw IllegalStateException("Currency Minor is more than value is supported")
}

fun Int.formattedAmount(currency: Currency) = decimalValue(currency).formattedAmount(currency)
/**
 * Always two decimals in the default locale's format. RUB gets a prefix mark, TJS a suffix, other
 * currencies their symbol, and null none.
 */
fun Float.formattedAmount(currency: Currency?) = "%.2f".format(this).run {
    when (currency) {
        Currency.RUB -> "\u20BD" + this
        Currency.TJS -> this + " \u0441\u043e\u043c."
        else -> (currency?.symbol ?: "") + this
    }
}!!

fun Double.formattedAmount(currency: Currency?) = toFloat().formattedAmount(currency)

// The amount-first forms, which the wallet screens call; named apart on the JVM from the extensions above.
@JvmName("formattedAmountOf")
fun formattedAmount(amount: Int, currency: Currency): String = amount.formattedAmount(currency)
@JvmName("formattedAmountOf")
fun formattedAmount(amount: Float, currency: Currency?): String = amount.formattedAmount(currency)
@JvmName("formattedAmountOf")
fun formattedAmount(amount: Double, currency: Currency?): String = amount.formattedAmount(currency)
