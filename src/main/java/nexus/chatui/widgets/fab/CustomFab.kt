/*
 * Builds a floating action menu that offers new chat, new group and new channel. Each of these
 * reports a type string to an optional listener. Every press on the menu button toggles the menu.
 * Choosing an entry toggles the menu again and, 200 ms later on the UI thread, passes "DM",
 * "Group" or "Broadcast" to delegate.
 */
package nexus.chatui.widgets.fab

import android.content.Context
import android.widget.FrameLayout
import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.R

class CustomFab(ctx: Context) : FrameLayout(ctx) {

    var ctx = ctx
    val actionMenu = TamosActionMenu(this.ctx)
    /**
     * If this is null, choosing an entry only toggles the menu.
     */
    var delegate: CreateListener? = null

    init {
        actionMenu.setMenuIconResource(R.drawable.ic_add)
        actionMenu.setClosedOnTouchOutside(true)
        actionMenu.setMenuButtonColorNormal(Theme.getColor("key_primaryColor"))
        actionMenu.setMenuButtonColorPressed(Theme.getColor("key_primaryColor"))
        actionMenu.setOnMenuButtonClickListener { actionMenu.toggle(true) }
        addView(actionMenu, ViewUtils.frameWrapWrap())

        val newChatBtn = TamosActionButton(this.ctx)
        newChatBtn.buttonSize = TamosActionButton.SIZE_MINI
        newChatBtn.setImageResource(R.drawable.ic_chat_new)
        newChatBtn.labelText = this.ctx.getString(R.string.new_chat)
        newChatBtn.colorNormal = Theme.getColor("key_primaryColor")
        newChatBtn.colorPressed = Theme.getColor("key_primaryColor")
        newChatBtn.setOnClickListener {
            click("DM")
        }

        val newGroupBtn = TamosActionButton(this.ctx)
        newGroupBtn.buttonSize = TamosActionButton.SIZE_MINI
        newGroupBtn.setImageResource(R.drawable.ic_group_new)
        newGroupBtn.labelText = this.ctx.getString(R.string.new_group)
        newGroupBtn.colorNormal = Theme.getColor("key_primaryColor")
        newGroupBtn.colorPressed = Theme.getColor("key_primaryColor")
        newGroupBtn.setOnClickListener {
            click("Group")
        }

        val newChannelBtn = TamosActionButton(this.ctx)
        newChannelBtn.buttonSize = TamosActionButton.SIZE_MINI
        newChannelBtn.setImageResource(R.drawable.ic_channel_new)
        newChannelBtn.labelText = this.ctx.getString(R.string.new_channel)
        newChannelBtn.colorNormal = Theme.getColor("key_primaryColor")
        newChannelBtn.colorPressed = Theme.getColor("key_primaryColor")
        newChannelBtn.setOnClickListener {
            click("Broadcast")
        }

        actionMenu.addMenuButton(TamosActionButton(this.ctx))
        actionMenu.addMenuButton(TamosActionButton(this.ctx))
        actionMenu.addMenuButton(newChatBtn)
        actionMenu.addMenuButton(newGroupBtn)
        actionMenu.addMenuButton(newChannelBtn)
    }

    private fun click(type : String) {
        actionMenu.toggle(true)
        // The delegate is read when the delayed runnable runs, not at tap time. A delegate that is
        // changed within those 200 ms is the one that gets called.
        AppUIController.runOnUIThread({ delegate?.onClick(type) }, 200L)
    }

    interface CreateListener {
        fun onClick(channelType : String)
    }
}
