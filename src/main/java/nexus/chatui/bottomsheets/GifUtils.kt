/*
 * Builds and shows a bottom sheet where the user browses or searches Tenor GIFs in a three-column
 * grid and picks one. showGifDialog builds the views, wires the search field and adapter
 * callbacks, then starts an unfiltered load. searchGif sends each request through the chat channel
 * and appends the results to the shared gifs list that the adapter renders. Paging pairs nextGif
 * with lastSearch: each response stores the next-page token, and the adapter's nextGif callback
 * repeats the last query with that token. Pending requests live in bag, which is cleared on every
 * text change and on dismiss, so their responses never arrive.
 */
package nexus.chatui.bottomsheets

import android.app.Activity
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.rxjava3.disposables.CompositeDisposable

import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.Theme.dp
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.utils.ViewUtils
import nexus.chat.chatKit
import nexus.chat.methods.TenorMedia
import nexus.chat.methods.TenorObject
import nexus.chat.methods.TenorResult
import nexus.chatui.ChatConstants
import nexus.chatui.adapters.GifAdapter
import nexus.chatui.utils.ChatUiUtils
import nexus.core.NCPCore
import nexus.core.util.UIObserver

class GifUtils(private val activity: Activity) {

    /**
     * The adapter is given this same list object, so it renders whatever is here. searchGif
     * appends to it and the text watcher clears it, and each change is followed by
     * notifyDataSetChanged.
     */
    private val gifs: ArrayList<TenorObject> = ArrayList()
    private var gifAdapter: GifAdapter? = null

    private lateinit var gifProgress: ProgressBar
    private var bottomDialog: BottomSheetDialog? = null
    /**
     * Allows one request at a time. A next-page call made while one is running is dropped, not
     * queued; a new typed search cancels the running one.
     */
    private var gifProcess = false
    /**
     * Next-page token from the latest response. It stays null before any response and when the
     * response carries none, and then the adapter's nextGif callback loads nothing.
     */
    private var nextGif: String? = null
    /**
     * Query of the latest request, or null for the unfiltered list. It is reused with nextGif so
     * that later pages belong to the same search.
     */
    private var lastSearch: String? = null

    private val bag = CompositeDisposable()

    companion object {
        // Returns a new instance on every call, so each caller gets its own list, token and
        // request state.
        fun getInstance(activity: Activity) = GifUtils(activity)
    }

    /**
     * autoClose dismisses the sheet once a GIF is picked. The activity parameter, not the
     * constructor one, builds the views and dialog, while searchGif checks connectivity with the
     * constructor's activity.
     */
    fun showGifDialog(activity: Activity, gifListener: GifAdapter.GifListener?, autoClose: Boolean) {
        val p = dp(10f)
        bottomDialog = BottomSheetDialog(activity, R.style.SheetDialog)
        // Resetting gifProcess along with disposing the requests lets the next open start a
        // request instead of being blocked by a busy flag left from this one.
        bottomDialog?.setOnDismissListener {
            bag.clear()
            gifProcess = false
        }

        val layout = LinearLayout(activity)
        layout.background = ViewUtils.getRect(Theme.getColor("key_mainBackground"), dp(15f), dp(15f), 0, 0)
        layout.orientation = LinearLayout.VERTICAL

        val frameTitle = FrameLayout(activity)
        layout.addView(frameTitle, ViewUtils.linearMatchWrap())

        val tvTittle = TextView(activity)
        frameTitle.addView(tvTittle, ViewUtils.frameMatchWrap())
        tvTittle.setTypeface(Theme.font_2, Typeface.BOLD)
        tvTittle.gravity = Gravity.CENTER
        tvTittle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        tvTittle.setTextColor(Theme.getColor("key_primaryColor"))
        tvTittle.setPadding(dp(20f), dp(5f), dp(20f), p)
        tvTittle.setText(nexus.chatui.R.string.search)

        val closeImg = ImageView(activity)
        val cLp = ViewUtils.frameParams(35, 35, Gravity.END or Gravity.CENTER_VERTICAL)
        cLp.setMargins(0, 0, dp(10f), p)
        frameTitle.addView(closeImg, cLp)
        closeImg.setColorFilter(Theme.getColor("key_primaryColor"))
        closeImg.setPadding(dp(6f), dp(5f), dp(6f), 0)
        closeImg.isClickable = true
        closeImg.setImageResource(nexus.chatui.R.drawable.ic_close)
        closeImg.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
        closeImg.setOnClickListener {
            bottomDialog?.dismiss()
        }

        val searchEdt = EditText(activity)
        searchEdt.setHint(nexus.chatui.R.string.search)
        searchEdt.setPadding(dp(20f), 0, dp(20f), 0)
        searchEdt.isSingleLine = true
        searchEdt.setHintTextColor(Theme.getColor("key_greyColor"))
        searchEdt.setTextColor(Theme.getColor("key_rowTextBlack"))
        searchEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
        searchEdt.background = ViewUtils.getRect(Theme.getColor("key_dividerGrey"), dp(15f))
        val edtLp = ViewUtils.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38f), 0f)
        edtLp.setMargins(p, 0, p, p)
        layout.addView(searchEdt, edtLp)
        searchEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Each keystroke first disposes the running request and resets the busy flag;
                // otherwise searchGif would ignore the new query while the old one is in flight.
                bag.clear()
                gifProcess = false
                gifProgress.visibility = View.GONE
                // Text of one character or none falls back to the unfiltered list; for example,
                // typing "c" reloads the defaults and "ca" searches for "ca". Both branches empty
                // the list because a new query starts again from the first page.
                if (charSequence.length > 1) {
                    gifs.clear()
                    gifAdapter?.notifyDataSetChanged()
                    searchGif(charSequence.toString(), null)
                } else {
                    gifs.clear()
                    gifAdapter?.notifyDataSetChanged()
                    searchGif(null, null)
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        val frameContent = FrameLayout(activity)
        layout.addView(frameContent, ViewUtils.linearMatchMatch())

        val gifRv = RecyclerView(activity)
        gifRv.minimumHeight = dp(250f)
        frameContent.addView(gifRv, ViewUtils.frameMatchMatch())
        gifRv.layoutManager = GridLayoutManager(activity, 3)
        gifRv.addItemDecoration(SpaceItemDecoration(dp(50f)))
        gifAdapter = GifAdapter(activity, gifs)
        gifRv.adapter = gifAdapter
        gifAdapter?.setListener(object : GifAdapter.GifListener {
            override fun onGifClick(gif: TenorMedia) {
                gifListener?.onGifClick(gif)
                if(autoClose) bottomDialog?.dismiss()
            }

            // The adapter calls this to get more items. With no token stored there is no further
            // page to request.
            override fun nextGif() {
                if (nextGif != null) searchGif(lastSearch, nextGif)
            }
        })

        gifProgress = ProgressBar(activity)
        frameContent.addView(gifProgress, ViewUtils.frameWrapWrap(Gravity.CENTER))
        gifProgress.visibility = View.GONE
        // First, unfiltered load. gifProgress must already exist here because searchGif makes it
        // visible.
        searchGif(null, null)

        // Content height is set to the full display height so that the expanded sheet fills the
        // screen.
        bottomDialog?.setContentView(layout, ViewUtils.frameNoDp(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.displaySize(activity).y, Gravity.NO_GRAVITY))
        val behavior = bottomDialog?.behavior
        behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        bottomDialog?.show()
        bottomDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        bottomDialog?.window?.navigationBarColor = Theme.getColor("key_mainBackground")
    }

    /**
     * Starts a request only when none is running and the device is online; otherwise the call does
     * nothing. A null next requests the first page.
     */
    private fun searchGif(search: String?, next: String?) {
        if (!gifProcess && ChatUiUtils.isInternetConnected(activity)) {
            gifProgress.visibility = View.VISIBLE
            gifProcess = true
            // Stored when the request starts, not when it succeeds, so a later nextGif call uses
            // this query.
            lastSearch = search

            bag.add(
                NCPCore.getInstance().chatKit.channel
                    .requestTenorGifs(ChatConstants.getGifUrl(search, next))
                    .subscribeWith(object : UIObserver<TenorResult>() {
                        override fun onNext(response: TenorResult) {
                            gifProcess = false
                            gifProgress.visibility = View.GONE

                            // Results that arrive after the sheet has closed are dropped, and the
                            // token is not updated.
                            if (bottomDialog != null && bottomDialog!!.isShowing) {
                                nextGif = response.next
                                response.results?.let { gifs.addAll(it) }
                                gifAdapter?.notifyDataSetChanged()
                            }
                        }

                        // A failure leaves the list and nextGif unchanged, so a later nextGif
                        // callback repeats the same page request.
                        override fun onError(e: Throwable) {
                            gifProcess = false
                            gifProgress.visibility = View.GONE
                        }
                    })
            )
        }
    }
}
