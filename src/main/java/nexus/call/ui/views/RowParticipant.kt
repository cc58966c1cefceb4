/*
 * Builds a participant list row in code: a circular avatar, a bold name over an optional grey
 * status line, a round call button and a trailing arrow. showData fills the row from a call
 * participant. It looks the account up on the IO dispatcher, stores it in the public account
 * field, then updates the name and avatar on the main thread through showImage. The status line
 * starts hidden, and callers show and fill it themselves.
 */
package nexus.call.ui.views

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.getCircledBitmap
import nexus.call.R
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.publicmethods.PublicCall
import nexus.core.models.AccountObject

class RowParticipant(
    var ctx: Context
): LinearLayout(ctx) {
    private lateinit var avatar: ImageView
    lateinit var nameTv: TextView
    lateinit var callBtn: ImageView
    lateinit var stateTv: TextView

    /**
     * Written by the background lookup in showData and read on the main thread to fill the row. It
     * stays null until that lookup assigns it.
     */
    var account: AccountObject? = null

    init {
        val p10 = Theme.dp(10f)
        val p2 = Theme.dp(2f)

        setBackgroundResource(ViewUtils.selectableResId(ctx))
        layoutParams = LayoutParams(-1, -2)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(Theme.dp(10f), Theme.dp(3f), Theme.dp(10f), Theme.dp(3f))

        val frameImg = FrameLayout(ctx)
        addView(frameImg, LayoutParams(-2, -2))

        avatar = ImageView(ctx)
        val aLp = ViewUtils.frameParams(35, 35)
        aLp.setMargins(p2, p2, p2, p2)
        frameImg.addView(avatar, aLp)

        avatar.isClickable = false
        avatar.setImageResource(R.drawable.ic_avatar)

        val nameLyt = LinearLayout(ctx).apply {
            orientation = VERTICAL
            setPadding(p10, 0, p10, 0)
        }
        // With zero width and weight 1, the name column takes the width left after the avatar,
        // call button and arrow.
        addView(nameLyt, ViewUtils.linearParams(0, -2, 1f))

        nameTv = TextView(ctx)
        nameLyt.addView(nameTv, ViewUtils.linearMatchWrap())
        nameTv.setSingleLine()
        nameTv.ellipsize = TextUtils.TruncateAt.END
        nameTv.setTypeface(Theme.font_2, Typeface.BOLD)
        nameTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

        stateTv = TextView(ctx)
        nameLyt.addView(stateTv, ViewUtils.linearMatchWrap())
        stateTv.setSingleLine()
        stateTv.visibility = View.GONE
        stateTv.ellipsize = TextUtils.TruncateAt.END
        stateTv.setTypeface(Theme.font_2)
        stateTv.setTextColor(Theme.getColor("key_greyColor"))
        stateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

        // The call icon gets a grey circle behind it, and equal padding on all sides keeps the
        // glyph inside that round background.
        callBtn = ImageView(ctx).apply {
            setImageResource(R.drawable.ic_call_black_24dp)
            setColorFilter(Theme.getColor("key_primaryColor"))
            background = ViewUtils.getCircle(ContextCompat.getColor(ctx, nexus.appui.R.color.grey_bg))
            val sizeIv = Theme.dp(5f)
            setPadding(sizeIv,sizeIv,sizeIv,sizeIv)
        }

        // The margin at the call button's end separates it from the arrow. The arrow is added
        // after the button, so it sits at the row's far end.
        nexus.appui.utils.ViewUtils.frameParams(30,30).apply {
            marginEnd = Theme.dp(10f)
        }.also { params ->
            addView(callBtn, params)
        }

        val arr = ImageView(ctx).apply {
            setImageResource(nexus.appui.R.drawable.ic_arrow_right)
            setColorFilter(Theme.getColor("key_greyColor"))
        }
        addView(arr, nexus.appui.utils.ViewUtils.frameParams(20, 20))
    }

    // Loads the account in the background, then shows its name and avatar on the main thread
    fun showData(participant: PublicCall.CallParticipant){
        // A participant with no accountID leaves the row unchanged, so it keeps whatever name and
        // avatar it showed before.
        participant.accountID?.let {
            CoroutineScope(Dispatchers.IO).launch {
                getAccount(NCPCore.instance).apply {
                    // The blocking lookup runs on the IO dispatcher so it stays off the main
                    // thread, and its result goes into the shared account field.
                    account = getAccountByIdSync(it)
                }
                withContext(Dispatchers.Main) {
                    // If account is null, the row shows the generic user string, and showImage
                    // gets a null path and name and draws the empty placeholder.
                    nameTv.text = account?.displayName ?: context.getString(R.string.user)
                    showImage(account?.displayAvatar,account?.displayName)
                }
            }
        }

    }

    /**
     * A null path, or a file that decodeFile cannot read, gives the placeholder built from name. A
     * successful setImageBitmap yields Unit, which is non-null, so it stops the ?: branch.
     */
    fun showImage(path: String?,name: String?) {
        path?.let {
            BitmapFactory.decodeFile(it)?.let { bitmap ->
                avatar.setImageBitmap(bitmap.getCircledBitmap())
            }
        } ?: avatar.setImageDrawable(ViewUtils.getEmptyAvatar(name))
    }

}
