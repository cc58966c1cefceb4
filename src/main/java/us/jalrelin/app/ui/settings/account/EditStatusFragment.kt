/*
 * Builds a screen, entirely in code, where the user edits a custom status text and an optional
 * emoji and then saves both through the account controller. When the view is created, it loads the
 * current account and fills the fields. The save menu item sends the trimmed text and the emoji as
 * a presence request and leaves the screen on success. A picked emoji travels from a bottom sheet
 * into an unattached editor, whose watcher copies it into the visible emoji label. Every
 * subscription goes into one CompositeDisposable that is cleared in onDestroy. The navigation
 * icon, the back button and a successful save all close the screen by popping the back stack.
 */
package us.jalrelin.app.ui.settings.account

import android.animation.LayoutTransition
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.transition.TransitionInflater
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo

import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.chatui.widgets.chat.ChatEditText
import nexus.chatui.widgets.chat.ChatTextView
import nexus.chatui.widgets.emoji.BottomEmojiBlock
import nexus.chatui.widgets.emoji.Emoji
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.models.AccountObject

import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class EditStatusFragment : BaseFragment() {

    /**
     * Holds the account-load and save subscriptions so that onDestroy can dispose any still
     * running together.
     */
    private val bag = CompositeDisposable()
    /**
     * These three views are assigned in onCreateView; the watcher, click listeners and setInfo
     * read them only after that point.
     */
    private lateinit var statusEdt: ChatEditText
    private lateinit var tvEmoji: ChatTextView
    private lateinit var emojiImg: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The slide_right transition plays when this fragment enters.
        TransitionInflater.from(requireContext())
            .let { inflater ->
                enterTransition = inflater.inflateTransition(R.transition.slide_right)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val typeface: Typeface? = AppUtils.getFont()
        val rootLyt = LinearLayout(context)
        rootLyt.orientation = LinearLayout.VERTICAL
        rootLyt.layoutTransition = LayoutTransition()

        val padding = AndroidUtils.dp(10f)
        val smallPadding = AndroidUtils.dp(5f)

        toolbar = MaterialToolbar(requireContext())
        rootLyt.addView(toolbar, ViewUtils.frameMatchWrap())

        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setSubtitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
        toolbar.elevation = Theme.dp(5f).toFloat()
        setTitle(us.jalrelin.app.R.string.custom_status)
        toolbar.setNavigationIcon(nexus.chatui.R.drawable.ic_arrow_back)

        toolbar.inflateMenu(us.jalrelin.app.R.menu.edit_account)
        toolbar.menu?.findItem(us.jalrelin.app.R.id.menu_save)?.icon?.setColorFilter(
            Theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN
        )

        toolbar.navigationIcon?.setColorFilter(
            theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN
        )
        toolbar.setNavigationOnClickListener { finish() }

        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                us.jalrelin.app.R.id.menu_save -> {
                    // Without a core connection the tap does nothing visible, but the item click
                    // is still consumed.
                    if (AppUtils.isCoreConnected(requireActivity())) {
                        progressDialog.show()
                        // The second argument is the trimmed status text and the third is the
                        // emoji label's text, which is empty after a clear; the first and fourth
                        // are passed as null.
                        NCPCore.getInstance()
                            .getAccount()
                            .requestSetPresence(
                                null,
                                statusEdt.text.toString().trim(),
                                tvEmoji.text.toString(),
                                null
                            )
                            .subscribe({ statusObject ->
                                progressDialog.dismiss()
                                Toast.makeText(
                                    requireContext(),
                                    us.jalrelin.app.R.string.your_status_updated,
                                    Toast.LENGTH_LONG
                                ).show()

                                finish()
                            }, {
                                progressDialog.dismiss()
                                ViewUtils.showErrorDialog(
                                    requireActivity(),
                                    getString(us.jalrelin.app.R.string.error),
                                    getString(nexus.chatui.R.string.request_error_repeat),
                                    false
                                )
                            }).addTo(bag)
                    }
                }
            }
            // Returns true for every menu item, so any click counts as handled whether or not it
            // matched menu_save.
            return@setOnMenuItemClickListener true
        }

        val scrollView = ScrollView(requireContext())
        rootLyt.addView(scrollView, ViewUtils.linearParams(-1, 0, 1f))
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.isFillViewport = true
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))

        val mainLinear = LinearLayout(requireContext())
        scrollView.addView(mainLinear, ViewUtils.scrollMatchWrap())
        mainLinear.setPadding(0, padding, 0, 0)
        mainLinear.orientation = LinearLayout.VERTICAL
        mainLinear.isFocusableInTouchMode = true
        mainLinear.isFocusable = true

        // Hidden editor that receives the picked emoji and moves it into tvEmoji
        val edt = ChatEditText(requireContext())
        edt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // This guard is required because edt.setText("") below re-enters onTextChanged
                // with empty text; without it the nested call would blank tvEmoji. For example,
                // picking an emoji sets edt to it, the watcher copies it to tvEmoji, swaps the
                // placeholder image for the label and clears edt, and the nested call then skips.
                if (s.isNotEmpty()) {
                    tvEmoji.text = s
                    tvEmoji.setVisibility(View.VISIBLE)
                    emojiImg.setVisibility(View.GONE)
                    edt.setText("")
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        val statusCard = CardView(requireContext())
        val cardParams = ViewUtils.linearMatchWrap()
        cardParams.setMargins(ViewUtils.cardMargin, padding, ViewUtils.cardMargin, padding)
        mainLinear.addView(statusCard, cardParams)
        statusCard.radius = ViewUtils.cardRadius
        statusCard.cardElevation = AndroidUtils.dp(1f).toFloat()
        statusCard.setCardBackgroundColor(theme.getColor("key_blockView"))

        //status block
        val statusLyt = LinearLayout(requireContext())
        statusCard.addView(statusLyt, ViewUtils.cardMatchWrap())
        statusLyt.setPadding(padding, smallPadding, padding, smallPadding)
        statusLyt.orientation = LinearLayout.HORIZONTAL
        statusLyt.gravity = Gravity.CENTER_VERTICAL

        // The emoji image and the emoji label share this listener. It opens the picker, routes the
        // chosen emoji's unicode into edt, and hides the keyboard that statusEdt may have open.
        val listener = View.OnClickListener {
            BottomEmojiBlock.getInstance(requireContext(), true)
                .setListener(object : BottomEmojiBlock.EmojiListener {
                    override fun onEmojiSelected(emoji: Emoji) {
                        edt.setText(emoji.unicode)
                    }
                }).show()
            ViewUtils.hideSoftKeyboard(requireContext(), statusEdt)
        }

        emojiImg = ImageView(requireContext())
        val emojiParams = ViewUtils.linearParams(30, 30)
        emojiParams.setMargins(padding, 0, padding, 0)
        statusLyt.addView(emojiImg, emojiParams)
        emojiImg.setImageResource(us.jalrelin.app.R.drawable.ic_emoji)
        // The placeholder starts hidden; setInfo picks between it and the emoji label once the
        // account has loaded.
        emojiImg.visibility = (View.GONE)
        emojiImg.setColorFilter(theme.getColor("key_primaryColor"))
        emojiImg.setOnClickListener(listener)
        emojiImg.setBackgroundResource(ViewUtils.selectableBorderlessId(requireContext()))

        tvEmoji = ChatTextView(requireContext())
        statusLyt.addView(tvEmoji, ViewUtils.linearWrapWrap())
        tvEmoji.setEmojiSize(AndroidUtils.dp(28f))
        tvEmoji.setPadding(padding, 0, padding, 0)
        tvEmoji.gravity = Gravity.CENTER
        tvEmoji.isClickable = true
        tvEmoji.setBackgroundResource(ViewUtils.selectableBorderlessId(requireContext()))
        tvEmoji.setOnClickListener(listener)

        val statusInput = TextInputLayout(requireContext())
        statusInput.setDefaultHintTextColor(AppUtils.getInputLytStatList())
        statusLyt.addView(statusInput, ViewUtils.linearParams(0, -2, 1f))
        statusInput.hint = getString(us.jalrelin.app.R.string.set_custom_status)

        statusEdt = ChatEditText(requireContext())
        statusInput.addView(statusEdt, ViewUtils.linearMatchWrap())
        // Caps the status at 256 characters; TextView also applies this filter to setText, so a
        // longer loaded status would be cut.
        statusEdt.filters = arrayOf(InputFilter.LengthFilter(256))
        statusEdt.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        statusEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        statusEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        statusEdt.isFocusable = true
        statusEdt.isFocusableInTouchMode = true
        // Lets a long status wrap across lines inside the input.
        statusEdt.isSingleLine = false
        statusEdt.typeface = typeface

        val clearImg = ImageView(requireContext())
        statusLyt.addView(clearImg, ViewUtils.linearParams(40, 40))
        clearImg.setPadding(AndroidUtils.dp(8f), 0, AndroidUtils.dp(8f), 0)
        clearImg.setImageResource(us.jalrelin.app.R.drawable.ic_close)
        clearImg.setColorFilter(theme.getColor("key_greyColor"))
        clearImg.isClickable = true
        clearImg.setBackgroundResource(ViewUtils.selectableBorderlessId(requireContext()))
        // Resets both the emoji and the text, so a save after this sends empty strings for both.
        clearImg.setOnClickListener {
            emojiImg.setVisibility(View.VISIBLE)
            tvEmoji.setVisibility(View.GONE)
            tvEmoji.text = ""
            statusEdt.setText("")
        }

        // The dialog stays up until the account load succeeds or fails. On failure the fields stay
        // empty and only a log line is written.
        progressDialog.show()
        NCPCore.getInstance().getAccount()
            .getCurrentAccount()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ accountObject ->
                progressDialog.dismiss()
                setInfo(accountObject)
            }, {
                progressDialog.dismiss()
                Log.e("EditStatus", "getCurrentAccount: ${it.message}")
            }).addTo(bag)

        // Bound to viewLifecycleOwner so the callback is removed with the view; back presses pop
        // this fragment instead of taking the activity's default action.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            })

        return rootLyt
    }

    /**
     * Fills the form from the account. A null or empty emoji shows the placeholder image;
     * otherwise the label shows the emoji. A null customStatus becomes empty text. Any exception
     * here is logged and swallowed, leaving the form as it was.
     */
    private fun setInfo(accountObject: AccountObject) {
        try {
            if (TextUtils.isEmpty(accountObject.emoji)) {
                emojiImg.visibility = View.VISIBLE
                tvEmoji.visibility = View.GONE
            } else {
                emojiImg.visibility = View.GONE
                tvEmoji.visibility = View.VISIBLE
                tvEmoji.text = accountObject.emoji
            }
            statusEdt.setText(accountObject.customStatus ?: "")

            // Focus moves to the status field so the user can type right away.
            statusEdt.requestFocus()
        } catch (e: Exception) {
            Log.e("EditStatus", "setInfo: ${e.message}")
        }
    }

    override fun onDestroy() {
        // clear disposes pending subscriptions without terminating the container.
        bag.clear()
        super.onDestroy()
    }

    /**
     * Pops the activity's support fragment back stack, so the screen only closes if it was added
     * to that stack.
     */
    fun finish() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    companion object {
        /**
         * Tag string for this fragment, available to callers.
         */
        const val TAG = "EditStatusFragment"

        /**
         * Creates a new instance with no arguments; the fragment loads its data itself.
         */
        @JvmStatic
        fun getInstance() = EditStatusFragment()
    }
}
