package nexus.core.util

/**
 * The currencies amounts are kept in. Amounts travel in minor units: minorUnit is the number of
 * decimal places, so 1234 USD minor units read as 12.34.
 */
enum class Currency(val symbol: String, val minorUnit: Int, val description: String, val country: String) {
    USD("$", 2, "US Dollar", "United States"),
    TJS("SM", 2, "Tajik Somoni", "Tajikistan"),
    RUB("\u20BD", 2, "Russian Ruble", "Russia")
}
