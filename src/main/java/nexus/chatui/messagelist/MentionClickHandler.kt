/*
 * Handles a tap on a mention. It tells the fragment on the main thread, then looks up the
 * mentioned account in the caller's context, and finally passes the account, possibly null, back
 * to the fragment on the main thread.
 */
package nexus.chatui.messagelist

import android.text.TextUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nexus.chat.models.MessageObject
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.publicmethods.PublicMessage
import nexus.core.models.AccountObject

internal class MentionClickHandler(
    private val message: MessageObject,
    private val mention: PublicMessage.Entity,
    private val fragment: MessageListFragment
) {

    suspend fun onMentionClick() {
        withContext(Dispatchers.Main) {
            fragment.openMentionUser()
        }
        // Cuts the mention text out of the body, with a missing start or end counted as 0. An end
        // past the body or before the start gives null. Example: for body "hi @bob", start 3 and
        // end 7 give "@bob".
        val userName = message.body?.let { body ->
            val start = mention.start ?: 0
            if (start >= body.length) null else if ((mention.end
                    ?: 0) > body.length || (mention.end ?: 0) < start
            ) null else body.substring(start, mention.end ?: 0)
        }

        // An id on the mention wins; otherwise the "@name" text is looked up without its leading character
        val value = mention.value
        val account: AccountObject? = if (value != null) getAccount(NCPCore.getInstance()).getAccountByIdSync(
            value
        ) else if (!TextUtils.isEmpty(userName)) getAccount(NCPCore.getInstance()).getAccountByUsername(
            userName!!.substring(1)
        ) else null

        withContext(Dispatchers.Main) {
            fragment.showMentionAccount(account)
        }
    }
}
