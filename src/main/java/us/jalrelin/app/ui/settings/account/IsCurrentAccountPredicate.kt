/*
 * Rx predicate that passes an account only when its id equals the current account's id.
 */
package us.jalrelin.app.ui.settings.account

import io.reactivex.rxjava3.functions.Predicate

import nexus.core.NCPCore
import nexus.core.models.AccountObject

internal object IsCurrentAccountPredicate : Predicate<AccountObject> {
    /**
     * With no current account the right side is null, so the test fails unless accountId is also
     * null.
     */
    override fun test(it: AccountObject): Boolean =
        it.accountId == NCPCore.instance.currentAccount?.accountId
}
