/*
 * Formats a Long count of cents with two decimal places, so 1234 becomes 12.34.
 */
package nexus.wallet.utils

import java.math.BigDecimal
import java.math.RoundingMode

fun Long.centsToString(): String =
    BigDecimal(this).divide(PaymentsUtil.CENTS).setScale(2, RoundingMode.HALF_EVEN).toString()

object PaymentsUtil {
    val CENTS: BigDecimal = BigDecimal(100)
}
