/*
 * Builds a one-row summary of an ongoing conference call in three equal-width columns: title and
 * member count, up to three overlapping avatars with a "+N" badge, and a join button. The
 * constructor builds the layout once. Each setData call then refreshes the texts and visibilities
 * from an active call. The avatar row is rebuilt only when the leading participants differ from
 * those last drawn, which showedAccounts records. The row is clickable with a selectable
 * background, but no click handler is attached here.
 */
package nexus.chatui.widgets

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.core.methods.publicmethods.PublicChannel

class ActiveCallView(val mContext: Context) : LinearLayout(mContext) {

    val nameTv: TextView
    val membersTv: TextView
    val avatarsLyt: LinearLayout
    val countTv: TextView
    val joinTv: TextView

    /**
     * The participants currently drawn in avatarsLyt, which setData compares against. It starts
     * empty, so an empty participant list never triggers a rebuild.
     */
    private var showedAccounts = listOf<String>()

    init {

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        setPadding(Theme.dp(15f), Theme.dp(5f), Theme.dp(15f), Theme.dp(5f))
        setBackgroundResource(ViewUtils.selectableResId(mContext))
        isClickable = true

        val nameLyt = LinearLayout(mContext)
        nameLyt.orientation = VERTICAL
        addView(nameLyt, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            nameTv = TextView(mContext)
            nameTv.setTextSize(16f)
            nameTv.setTextColor(Theme.getColor("key_actionBarText"))
            nameTv.setSingleLine(true)
            nameTv.setEllipsize(TextUtils.TruncateAt.END)
            nameTv.setTypeface(Theme.font_2)
            nameTv.setText(mContext.getString(R.string.conference_call))
            nameLyt.addView(nameTv, ViewUtils.linearMatchWrap())

            membersTv = TextView(mContext)
            membersTv.setTextSize(14f)
            membersTv.setTextColor(Theme.getColor("key_greyColor"))
            membersTv.setSingleLine(true)
            membersTv.setEllipsize(TextUtils.TruncateAt.END)
            membersTv.setTypeface(Theme.font_2)
            nameLyt.addView(membersTv, ViewUtils.linearMatchWrap())

        val countLyt = LinearLayout(mContext)
        countLyt.orientation = HORIZONTAL
        countLyt.gravity = Gravity.CENTER
        // Width 0 with weight 1, like the other two columns, gives an equal share of the row; only
        // this column has a fixed 40dp height.
        addView(countLyt, ViewUtils.linearParams(0, Theme.dp(40f), 1f))

            avatarsLyt = LinearLayout(mContext)
            avatarsLyt.orientation = HORIZONTAL
            avatarsLyt.gravity = Gravity.CENTER
            countLyt.addView(avatarsLyt, ViewUtils.linearWrapWrap())

            countTv = TextView(mContext)
            countTv.setBackground(ViewUtils.getCircle(ContextCompat.getColor(mContext, R.color.dark_trans)))
            countTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            countTv.setTextColor(0xffffffff.toInt())
            countTv.setGravity(Gravity.CENTER)
            countLyt.addView(countTv, ViewUtils.linearParams(40, 40).apply {
                marginStart = -Theme.dp(14f) // overlap with the last avatar
            })

        val joinLyt = LinearLayout(mContext)
        joinLyt.orientation = VERTICAL
        addView(joinLyt, ViewUtils.linearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            joinTv = TextView(mContext)
            joinTv.setTextSize(14f)
            joinTv.setTextColor(0xffffffff.toInt())
            joinTv.setBackground(ViewUtils.getRect(Theme.getColor("key_primaryColor"), Theme.dp(14f)))
            joinTv.setPadding(Theme.dp(20f), Theme.dp(5f), Theme.dp(20f), Theme.dp(5f))
            joinTv.setSingleLine(true)
            joinTv.setTypeface(Theme.font_2)
            joinTv.setVisibility(View.GONE)
            joinTv.setText(mContext.getString(R.string.join))
            joinLyt.addView(joinTv, ViewUtils.linearWrapWrap().apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            })
    }

    fun setData(
        activeCall: PublicChannel.ActiveCall,
        hasCallPermission: Boolean
    ) {
        // The plural form is chosen from the participant count, and String.format then inserts
        // that same count into the chosen string.
        val countStr = resources.getQuantityString(
            R.plurals.mebers_count,
            activeCall.activeParticipants.size
        )
        val formattedCount = String.format(
            countStr,
            activeCall.activeParticipants.size
        )
        membersTv.setText(formattedCount)

        // Keeps at most the first three participants. With 5 participants, subList(0, 3) takes
        // indices 0 to 2. With 2 or fewer, the whole collection is copied.
        val accounts = if (activeCall.activeParticipants.size > 2) {
            activeCall.activeParticipants.asList().subList(0, 3)
        } else activeCall.activeParticipants.toList()
        // Compares position by position, so the same participants in a new order still cause a
        // rebuild.
        if (
            accounts.size != showedAccounts.size
            || accounts.zip(showedAccounts).any { (item1, item2) -> item1 != item2 }
        ) {
            avatarsLyt.removeAllViews()

            // Recorded before drawing, so a later setData with the same leading participants
            // leaves the existing avatar views untouched.
            showedAccounts = accounts
            accounts.forEachIndexed { index, account ->
                val iv = AvatarImageView(mContext)
                iv.setBackground(ViewUtils.getCircle(Theme.getColor("key_actionBar")))
                val p = Theme.dp(1f)
                iv.setPadding(p, p, p, p)
                iv.showAvatar(account, true, false)
                avatarsLyt.addView(iv, ViewUtils.linearParams(40, 40).apply {
                    // avatars after the first overlap the previous one
                    marginStart = if (index == 0) 0 else -Theme.dp(14f)
                })
            }
        }

        // With 7 participants the badge reads "+4". For 3 or fewer participants the next line
        // hides it, whatever the text.
        countTv.setText("+${activeCall.activeParticipants.size - 3}")
        countTv.visibility = if (activeCall.activeParticipants.size > 3) View.VISIBLE else View.GONE

        // The join button appears only when the caller passes hasCallPermission as true.
        joinTv.visibility = if (!hasCallPermission) GONE else VISIBLE
    }
}
