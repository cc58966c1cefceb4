/*
 * Builds, in code, a screen where the user types a phone number, sees the flag of the number's
 * region, and looks the number up through the core account controller. onCreate builds the layout
 * and attaches two text watchers to the number field: one formats the digits, and the other keeps
 * a leading "+", updates the flag and enables the button. Clicking the button normalizes the
 * number, converts it with PhoneNumUtils.exportFormat and passes it to search. A found account
 * opens its contact details, and any error opens the add-contact screen prefilled with the number.
 * Subscriptions live in bag until onDestroy.
 */
package nexus.chatui.contact

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.i18n.phonenumbers.PhoneNumberUtil

import io.reactivex.rxjava3.disposables.CompositeDisposable

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.chatui.helpers.OpenFragmentActivity
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.PhoneNumUtils
import nexus.chatui.widgets.emoji.ui.EmojiManager
import nexus.chatui.widgets.emoji.ui.EmojiTextView
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.account.AccountGetInfo

class SearchNumberActivity : BaseActivity() {

    /**
     * Assigned in onCreate; the root view's click listener reads it, which is safe only because
     * clicks arrive after onCreate returns.
     */
    private lateinit var numberEdt: EditText
    /**
     * The text watcher below reads this, so it must be assigned before the user can type; onCreate
     * sets it after attaching the watcher but before returning.
     */
    private lateinit var searchBtn: Button
    /**
     * Holds the lookup subscription from search so that onDestroy can drop it.
     */
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(getString(R.string.add_contact), true)

        val typeface = Theme.font_2
        val margin15 = Theme.dp(15f)
        val margin10 = Theme.dp(10f)

        val rootView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }
        setContentView(rootView, ViewUtils.linearMatchMatch())
        // Tapping any empty part of the screen hides the keyboard opened by the number field.
        rootView.setOnClickListener {
            ViewUtils.hideSoftKeyboard(this, numberEdt)
        }

        val img = ImageView(this)
        rootView.addView(img, ViewUtils.linearParams(150, 150).also {
            it.gravity = Gravity.CENTER_HORIZONTAL
            it.setMargins(0, margin10, 0, margin10)
        })
        img.setImageResource(R.drawable.ic_search)
        img.setColorFilter(theme.getColor("key_rowTextBlack"))

        val descTv = TextView(this)
        rootView.addView(descTv, ViewUtils.linearMatchWrap())
        descTv.setTextColor(theme.getColor("key_rowTextBlack"))
        descTv.textSize = 16f
        descTv.gravity = Gravity.CENTER
        descTv.typeface = typeface
        descTv.setText(R.string.enter_phone_desc)
        descTv.setPadding(margin15, margin10, margin10, margin15)

        val numberLyt = LinearLayout(this)
        numberLyt.setPadding(margin10, 0, 0, 0)
        rootView.addView(numberLyt, ViewUtils.linearMatchWrap())
        numberLyt.orientation = LinearLayout.HORIZONTAL
        numberLyt.gravity = Gravity.CENTER_VERTICAL

        val flagTv = EmojiTextView(this)
        numberLyt.addView(flagTv, LinearLayout.LayoutParams(Theme.dp(40f), ViewGroup.LayoutParams.WRAP_CONTENT))
        flagTv.setPadding(Theme.dp(5f), margin10, Theme.dp(5f), margin10)
        flagTv.emojiSize = Theme.dp(30f)
        // Sets a starting flag from this calling code through getFlag; later updates go through
        // EmojiManager instead.
        flagTv.text = getFlag("992")

        this.numberEdt = EditText(this)
        numberLyt.addView(this.numberEdt, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        this.numberEdt.hint = getString(R.string.contact_number);
        this.numberEdt.setHintTextColor(Color.GRAY);
        this.numberEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        this.numberEdt.setPadding(margin10, 0, 0, 0)
        this.numberEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        this.numberEdt.setSingleLine(true);
        this.numberEdt.setEms(9);
        // Inserts separators as the user types, so the length checks below count those characters
        // as well as the digits.
        this.numberEdt.addTextChangedListener(PhoneNumberFormattingTextWatcher());
        this.numberEdt.typeface = typeface
        this.numberEdt.inputType = InputType.TYPE_CLASS_PHONE
        // The limit of 20 includes the "+" and any separators added by the formatting watcher.
        this.numberEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
        this.numberEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty())
                    // Calling setText here fires the watchers again; on that pass the text starts
                    // with "+", so the recursion stops. For example, typing "9" becomes "+9".
                    if (!s.toString().startsWith("+")) {
                        numberEdt.setText("+" + s)
                        // setText leaves the cursor at the start, so it is moved back to the end
                        // to keep typing in order.
                        Selection.setSelection(
                                numberEdt.text as Spannable,
                                numberEdt.text.length
                        )
                    }
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (charSequence.isNotEmpty()) {
                    // The flag is only replaced when a matching emoji is found, so an unmatched
                    // prefix keeps the previous flag.
                    val flag = getFlag(charSequence.toString())
                    val emoji = if (flag != null) EmojiManager.getInstance().findEmoji(flag) else null
                    if (emoji != null) {
                        flagTv.text = emoji.unicode
                    }
                }
                // The count includes the "+" and separators, so "+992 12" (7 characters) keeps the
                // button disabled, while the 9-character "+99212345" enables it.
                if (charSequence.length >= 9) {
                    searchBtn.isEnabled = true
                    val color = theme.getColor("key_primaryColor")
                    searchBtn.background = ViewUtils.getRect(color, Theme.dp(8f))
                } else {
                    searchBtn.isEnabled = false
                    val color = theme.getColor("key_greyColor")
                    searchBtn.background = ViewUtils.getRect(color, Theme.dp(8f))
                }
            }
        })

        searchBtn = Button(this)
        rootView.addView(searchBtn, ViewUtils.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, Theme.dp(40f), 0f).apply {
            gravity = Gravity.CENTER_HORIZONTAL
           setMargins(0, margin10 + margin10, 0, 0)
        })
        searchBtn.setText(R.string.add_contact)
        searchBtn.gravity = Gravity.CENTER
        searchBtn.setPadding(margin10, 0, margin10, Theme.dp(3f))
        searchBtn.textSize = 18f
        searchBtn.setTextColor(Color.WHITE)
        searchBtn.isEnabled = false
        val color = theme.getColor("key_greyColor")
        searchBtn.background = ViewUtils.getRect(color, Theme.dp(8f))
        searchBtn.isAllCaps = false
        searchBtn.setOnClickListener {
            // normalizeDigitsOnly drops the "+" and the separators, so the "+" is added back;
            // "+992 12-345" becomes "+99212345".
            val num = "+" + PhoneNumberUtil.normalizeDigitsOnly(numberEdt.text.toString())
            val exportNum = PhoneNumUtils.exportFormat(num, true)
            // A null result from exportFormat throws here instead of starting a lookup.
            search(exportNum!!)
        }
    }

    /**
     * Returns the two regional-indicator characters for the region found from the number's digits.
     * It returns null for a null input, an input with no digits, or a region code shorter than two
     * characters. Only the first two characters of the region code are used.
     */
    private fun getFlag(number: String?): String? {
        if (number != null) {
            val plain = PhoneNumberUtil.normalizeDigitsOnly(number)
            if (plain.isNotEmpty()) {
                val regionCode = PhoneNumUtils.getCountryIsoCode(plain)
                if (regionCode != null && regionCode.length > 1) {
                    // Map 'A'..'Z' of the region code onto regional indicator symbols
                    val firstChar = Character.codePointAt(regionCode, 0) - 0x41 + 0x1F1E6
                    // For "US", 'U' (0x55) maps to 0x55 - 0x41 + 0x1F1E6 = 0x1F1FA and 'S' (0x53)
                    // maps to 0x1F1F8.
                    val secondChar = Character.codePointAt(regionCode, 1) - 0x41 + 0x1F1E6
                    val first = String(Character.toChars(firstChar))
                    val second = String(Character.toChars(secondChar))
                    return String.format("%s%s", first, second)
                }
            }
        }
        return null
    }

    /**
     * Returns without doing anything when the core is not connected, so the click has no visible
     * effect in that case.
     */
    private fun search(number: String) {
        if (!ChatUiUtils.isCoreConnected(this)) {
            return
        }
        progressDialog.setCancelable(false)
        // On success, the accountId is passed in a Bundle to the contact-details fragment. On any
        // error, the add-contact screen opens with the searched number.
        bag.add(getAccount(NCPCore.getInstance()).requestGetNumberInfo(number, AccountGetInfo.IdentifierType.NUMBER)
                .subscribe(
                        { accountObject ->
                            progressDialog.dismiss()
                            val bundle = Bundle()
                            bundle.putString("accountId", accountObject.accountId)
                            OpenFragmentActivity.getInstance(this, ContactDetailsFragment.TAG, bundle)
                        },
                        { error ->
                            AddEditContactActivity.getInstance(this, AddEditContactActivity.Action.Add, null, null, number)
                        }
                ))
    }

    override fun onDestroy() {
        // Disposes the pending lookup so that its callbacks do not open screens after this
        // activity is gone.
        bag.clear()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result of RESULT_OK from a started activity closes this screen as well.
        if (resultCode == Activity.RESULT_OK) {
            finish()
        }
    }
}
