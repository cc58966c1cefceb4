/*
 * Lays out a clickable row for one account, with a small avatar and a single-line name. showData
 * fills both views and can be called again to rebind the row.
 */
package us.jalrelin.app.ui.widgets.rows

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.widgets.AvatarImageView
import nexus.core.models.AccountObject
import us.jalrelin.app.utils.AndroidUtils

class RowAccountUser(ctx: Context) : LinearLayout(ctx) {
  var avatar = AvatarImageView(ctx)
  var nameTv = TextView(ctx)

  init {
    setBackgroundResource(ViewUtils.selectableResId(ctx))
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    // The selectable background set above gives press feedback only while the row is clickable.
    isClickable = true

    setPadding(AndroidUtils.dp(20f), AndroidUtils.dp(10f), AndroidUtils.dp(20f), AndroidUtils.dp(10f))

    addView(avatar, AndroidUtils.dp(30f), AndroidUtils.dp(30f))

    addView(nameTv, ViewUtils.linearWrapWrap())
    nameTv.setLines(1)
    nameTv.setPadding(AndroidUtils.dp(20f), 0, AndroidUtils.dp(5f), 0)
    nameTv.setSingleLine(true)
    // A single line with an end ellipsis keeps long display names from wrapping the row.
    nameTv.ellipsize = TextUtils.TruncateAt.END

    nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
    nameTv.textSize = 16f
  }

  /**
   * Overwrites both views on each call, so a reused row shows only the latest account.
   */
  fun showData(account: AccountObject) {
    nameTv.text = account.displayName
    avatar.showAvatar(account, true, false)
  }
}
