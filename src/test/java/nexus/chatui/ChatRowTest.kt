/*
 * Checks that deleting a group chat from the chats tab makes this user leave the group, as seen by
 * another member. A second account creates the group with this user as a recipient and posts a
 * message so that the group's row appears. The test then long-presses the row, idles the main
 * looper for 700 ms, and taps the delete entry, in that order. Finally it asks the server, through
 * the other account, that this user no longer holds status 0 among the recipients and that a
 * type-104 message authored by this user was added.
 */
package nexus.chatui

import android.os.Looper
import java.time.Duration
import nexus.chatui.chatlist.ChatListAdapter
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubserver.i
import stubserver.obj
import stubserver.objs
import stubserver.s
import us.jalrelin.app.AppTest

/** On a group's row: deleting the chat of a group leaves it (channel.leave), as the other members see. */
class ChatRowTest : AppTest() {
    @Test
    fun deletingAGroupRowLeavesTheGroup() {
        val bob = Party("+12025560811", "Bob")
        val phone = "+12025560810"
        val activity = signedIn(phone)
        val me = server.accountId(phone)!!
        val group = bob.ask("channel.create", obj("channelType" to "Group", "title" to "Hikers", "recipients" to listOf(me))).s("id")!!
        bob.write(group, "Trail at nine")
        activity.click(activity.getString(R.string.tab_chats))
        fun row() = activity.shown().filterIsInstance<ChatListAdapter.ChatRow>().firstOrNull { it.titleTv.text.toString() == "Hikers" }
        waitFor("the group's row") { row() != null }

        row()!!.performLongClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        activity.click(activity.getString(R.string.delete))
        waitFor("the row gone") { row() == null }
        fun members() = bob.ask("channel.get", obj("channelIds" to listOf(group))).objs("channels")[0].objs("recipients")
        waitFor("left on the server") { members().none { it.s("accountID") == me && it.i("status") == 0 } }
        // Bob's group tells that I left
        assertTrue(bob.messages(group).any { it.i("type") == 104 && it.s("author") == me })
    }
}
