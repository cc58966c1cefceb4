/*
 * Reads a channel synchronously, stores its members' account ids as the activity's existing
 * accounts, then refreshes the contact adapter on the main thread; an unknown channel id changes
 * nothing.
 */
package nexus.chatui.contact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nexus.chat.chatKit
import nexus.core.NCPCore

internal suspend fun SelectContactActivity.loadExistAccounts(existChannelId :String) {
    val channel = NCPCore.getInstance().chatKit.channel.getByIdSync(existChannelId)
    if (channel != null) {
        this@loadExistAccounts.existAccountIds = arrayListOf<String>().apply { channel.members.forEach {account-> add(account.accountId) }}
        withContext(Dispatchers.Main) {
            refreshContactAdapters()
        }
    }
}
