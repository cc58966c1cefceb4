/*
 * Provides an action bar that switches between a title mode and an in-place search field. The
 * title block and the EditText share one FrameLayout slot, and only one of them is visible at a
 * time. The search button hides the title and itself, then shows and focuses the field and opens
 * the keyboard. The back button leaves search mode, clearing the text and hiding the keyboard; if
 * the bar is already in title mode, it forwards the click to the listener set through
 * setOnBackListener. doneBtn is public so callers can attach their own handler, and withDone only
 * sets its starting visibility.
 */
package nexus.chatui.widgets

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.chatui.R

/**
 * withDone is read only during construction; assigning it later does not change doneBtn.
 */
class SearchToolBar(val ctx: Context, var withDone: Boolean):LinearLayout(ctx) {
    val searchView: EditText
    private val titleLyt: LinearLayout
    /**
     * Null until setOnBackListener is called, so back in title mode does nothing before then.
     */
    private var listener: View.OnClickListener? = null
    private val searchBtn: ImageView
    private val backBtn: ImageView
    private val titleTv: TextView
    private val subTitleTv: TextView
    val doneBtn: ImageView

    init {
        gravity=Gravity.CENTER_VERTICAL
        // Animates the search and done buttons appearing and disappearing; the title and search
        // field sit inside the FrameLayout and are not animated by this.
        layoutTransition= LayoutTransition()
        orientation= HORIZONTAL
        elevation= Theme.dp(5f).toFloat()
        setPadding(0,0,Theme.dp(10f),0)
        setBackgroundColor(Theme.getColor("key_actionBar"))
        backBtn=ImageView(ctx).also {
            it.setColorFilter(Theme.getColor("key_actionBarText"))
            it.setImageResource(R.drawable.ic_arrow_back)
            it.setPadding(Theme.dp(12f),0, Theme.dp(12f),0)
            it.setBackgroundResource(ViewUtils.selectableBorderlessId(ctx))
            addView(it, ViewUtils.linearParams(Theme.dp(50f), ViewGroup.LayoutParams.MATCH_PARENT, 0f))
            it.setDebounceClickListener{
                // The visibility of titleLyt is the only mode flag: visible means title mode,
                // otherwise search mode.
                if (titleLyt.visibility==View.VISIBLE){
                    listener?.onClick(it)
                }else{
                    searchBtn.visibility=View.VISIBLE
                    titleLyt.visibility=View.VISIBLE
                    searchView.visibility = View.GONE
                    // Clearing on exit makes the next search start from an empty field.
                    searchView.setText("")
                    ViewUtils.hideSoftKeyboard(ctx, searchView)
                }
            }
        }
        val content=FrameLayout(ctx).also {
            // Weight 1 gives the shared slot all width left between the back button and the
            // right-hand buttons.
            addView(it, ViewUtils.linearParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        titleLyt=LinearLayout(ctx).also {
            it.gravity=Gravity.CENTER_VERTICAL
            it.orientation=LinearLayout.VERTICAL
            it.setPadding(Theme.dp(5f),0,0,0)
            content.addView(it, ViewUtils.frameMatchMatch())
        }
        titleTv=TextView(ctx).also {
            it.textSize=18f
            it.setTextColor(Theme.getColor("key_actionBarText"))
            titleLyt.addView(it, ViewUtils.linearMatchWrap())
        }
        subTitleTv=TextView(ctx).also {
            it.visibility=View.GONE
            it.textSize=14f
            it.setTextColor(Theme.getColor("key_actionBarText"))
            titleLyt.addView(it, ViewUtils.linearMatchWrap())
        }
        searchView=EditText(ctx).also {
            content.addView(it, ViewUtils.frameMatchMatch())
            it.setTextColor(Theme.getColor("key_rowTextBlack"))
            it.setHintTextColor(Theme.getColor("key_greyColor"))
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            it.hint = ctx.getString(R.string.search)
            it.isSingleLine = true
            // Search input is capped at 20 characters.
            it.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
            it.visibility = View.GONE
            // A transparent background drops the EditText's default background so it blends into
            // the bar.
            it.setBackgroundColor(Color.TRANSPARENT)
            it.setPadding(Theme.dp(5f),0,Theme.dp(5f),0)
        }
        searchBtn=ImageView(ctx).also {
            it.setColorFilter(Theme.getColor("key_actionBarText"))
            it.setImageResource(R.drawable.ic_search)
            it.setBackgroundResource(ViewUtils.selectableBorderlessId(ctx))
            addView(it, ViewUtils.linearParams(40, 30))
            it.setDebounceClickListener{
                searchBtn.visibility=View.GONE
                titleLyt.visibility=View.GONE
                searchView.visibility=View.VISIBLE
                // Focus is requested before showing the keyboard so the keyboard attaches to this
                // field.
                searchView.requestFocus()
                ViewUtils.showKeyboard(ctx, searchView)
            }
        }
        doneBtn=ImageView(ctx).also {
            it.visibility=if (withDone) View.VISIBLE else View.GONE
            it.setColorFilter(Theme.getColor("key_actionBarText"))
            it.setImageResource(R.drawable.ic_send)
            it.setBackgroundResource(ViewUtils.selectableBorderlessId(ctx))
            addView(it, ViewUtils.linearParams(40, 25))
        }
    }

    fun setOnBackListener(listener: View.OnClickListener) {
        this.listener = listener
    }

    fun setTitle(title: String) {
        titleTv.text = title
    }

    fun setSubTitle(subTitle: String?) {
        subTitleTv.text = subTitle
        // A null or empty subtitle collapses its line, leaving the title alone and vertically
        // centered.
        subTitleTv.visibility = if (subTitle.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
