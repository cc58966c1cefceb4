/*
 * Rx filter predicate that passes only strings with non-whitespace characters.
 */
package nexus.wallet.ui

import io.reactivex.rxjava3.functions.Predicate

object NotBlankPredicate : Predicate<String> {
    override fun test(text: String): Boolean {
        return text.isNotBlank()
    }
}
