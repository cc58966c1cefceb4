/*
 * Returns the core's current account id, or an empty string when no account is set.
 */
package nexus.chatui.messagelist

import nexus.core.NCPCore

internal object CurrentAccountIdProvider : () -> String {
    override fun invoke(): String {
        val instance = NCPCore.getInstance()
        return instance.currentAccount?.accountId ?: ""
    }
}
