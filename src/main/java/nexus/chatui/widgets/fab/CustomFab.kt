package nexus.chatui.widgets.fab

import android.content.Context
import android.widget.FrameLayout
import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.R

/**
 * Floating action menu whose three create buttons report a channel type string to delegate.
 */
class CustomFab(ctx: Context) : FrameLayout(ctx) {

    var ctx = ctx
    val actionMenu = TamosActionMenu(this.ctx)
    var delegate: CreateListener? = null

    init {
        actionMenu.setMenuIconResource(R.drawable.ic_add)
        actionMenu.setClosedOnTouchOutside(true)
        actionMenu.setMenuButtonColorNormal(Theme.getColor("key_primaryColor"))
        actionMenu.setMenuButtonColorPressed(Theme.getColor("key_primaryColor"))
        // Opens or closes with animation; a touch outside also closes it.
        actionMenu.setOnMenuButtonClickListener { actionMenu.toggle(true) }
        addView(actionMenu, ViewUtils.frameWrapWrap())

        val btnHome1 = TamosActionButton(this.ctx)
        btnHome1.buttonSize = 1
        btnHome1.setImageResource(R.drawable.ic_chat_new)
        btnHome1.labelText = this.ctx.getString(R.string.new_chat)
        btnHome1.colorNormal = Theme.getColor("key_primaryColor")
        btnHome1.colorPressed = Theme.getColor("key_primaryColor")
        btnHome1.setOnClickListener {
            click("DM")
        }

        val btnHome2 = TamosActionButton(this.ctx)
        btnHome2.buttonSize = 1
        btnHome2.setImageResource(R.drawable.ic_group_new)
        btnHome2.labelText = this.ctx.getString(R.string.new_group)
        btnHome2.colorNormal = Theme.getColor("key_primaryColor")
        btnHome2.colorPressed = Theme.getColor("key_primaryColor")
        btnHome2.setOnClickListener {
            click("Group")
        }

        val btnHome3 = TamosActionButton(this.ctx)
        btnHome3.buttonSize = 1
        btnHome3.setImageResource(R.drawable.ic_channel_new)
        btnHome3.labelText = this.ctx.getString(R.string.new_channel)
        btnHome3.colorNormal = Theme.getColor("key_primaryColor")
        btnHome3.colorPressed = Theme.getColor("key_primaryColor")
        btnHome3.setOnClickListener {
            click("Broadcast")
        }

        actionMenu.addMenuButton(TamosActionButton(this.ctx))
        actionMenu.addMenuButton(TamosActionButton(this.ctx))
        actionMenu.addMenuButton(btnHome1)
        actionMenu.addMenuButton(btnHome2)
        actionMenu.addMenuButton(btnHome3)
    }

    /**
     * The menu closes first and the delegate runs 200 ms later on the UI thread. The delegate is
     * read when that fires, so clearing it earlier drops the call.
     */
    private fun click(type : String) {
        actionMenu.toggle(true)
        AppUIController.runOnUIThread({ delegate?.onClick(type) }, 200L)
    }

    /**
     * channelType is "DM", "Group" or "Broadcast".
     */
    interface CreateListener {
        fun onClick(channelType : String)
    }
}
