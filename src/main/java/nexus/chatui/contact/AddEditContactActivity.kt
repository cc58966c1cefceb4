/*
 * Builds, entirely in code, a screen for adding or editing a contact: a card with an avatar, an
 * optional username and first and last name fields, and a second card listing phone numbers.
 * Callers start it through getInstance with nullable extras, and initData reads them to fill the
 * form from a stored contact (by contact id), an account (by account id), and/or a single passed
 * number. Every phone shown is also recorded in the shared phones list, which is what gets saved.
 * The save menu item checks the first name, then sends the trimmed names and phones to the contact
 * controller's add or update call. On success it shows a confirmation whose OK returns RESULT_OK
 * through close(), and onDestroy clears the subscriptions held in bag.
 */
package nexus.chatui.contact

import android.app.Activity
import android.content.Intent
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.Editable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.UUID
import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.GlideApp
import nexus.chatui.widgets.AvatarImageView
import nexus.chatui.widgets.rows.RowNumberItem
import nexus.contact.getContactKit
import nexus.contact.models.ContactObject
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.extentions.e164Number
import nexus.core.extentions.toDisplayNumber
import nexus.core.methods.publicmethods.PublicContact
import nexus.core.models.AccountObject

/**
 * Views are created in onCreate rather than inflated, so the lateinit view fields below are usable
 * only after onCreate has built them.
 */
class AddEditContactActivity: BaseActivity(){
    companion object{

        /**
         * Callers pass this to startActivityForResult and match it in their result callback to
         * recognise this screen's RESULT_OK from close().
         */
        const val REQUEST_CODE = 996

        /**
         * These keys are written by both getInstance overloads and read back in initData, so a key
         * renamed on one side leaves the other reading null.
         */
        private const val EXTRA_ACCOUNT_ID = "accountId"
        private const val EXTRA_NUMBER = "number"
        private const val EXTRA_CONTACT_ID = "contactId"
        private const val EXTRA_ACTION = "action"

        /**
         * Activity overload: the result from close() is delivered to the given activity. Any of
         * the three ids may be null, and the action is passed by its enum name.
         */
        @JvmStatic
        fun getInstance(activity: Activity, action: Action, contactId: String?, accountId: String?, number: String?){
            val intent = Intent(activity, AddEditContactActivity::class.java)
            intent.putExtra(EXTRA_ACCOUNT_ID, accountId)
            intent.putExtra(EXTRA_NUMBER, number)
            intent.putExtra(EXTRA_CONTACT_ID, contactId)
            intent.putExtra(EXTRA_ACTION, action.name)
            activity.startActivityForResult(intent, REQUEST_CODE)
        }

        /**
         * Fragment overload: starting through the fragment routes the RESULT_OK from close() to
         * that fragment instead of its host activity.
         */
        @JvmStatic
        fun getInstance(fragment: BaseFragment, action: Action, contactId: String?, accountId: String?, number: String?){
            val intent = Intent(fragment.requireActivity(), AddEditContactActivity::class.java)
            intent.putExtra(EXTRA_ACCOUNT_ID, accountId)
            intent.putExtra(EXTRA_NUMBER, number)
            intent.putExtra(EXTRA_CONTACT_ID, contactId)
            intent.putExtra(EXTRA_ACTION, action.name)
            fragment.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    /**
     * Add creates a contact with a new or reused id, and Edit updates the loaded contact. The
     * value only affects the title and the save branch in onOptionsItemSelected.
     */
    enum class Action{
        Add,
        Edit
    }

    private lateinit var avatarImg : AvatarImageView
    private lateinit var firstEdt : AppCompatEditText
    private lateinit var lastEdt : AppCompatEditText
    private lateinit var usernameTv : TextView
    private lateinit var phonesLyt : LinearLayout

    /**
     * True once a loaded contact or account has a stored thumbnail. While true, the name watchers
     * stop replacing that avatar with one drawn from the typed name.
     */
    private var haveAvatar = false

    private var action = Action.Add
    private var contact : ContactObject? = null
    private var account : AccountObject? = null
    /**
     * Filled only by initData, from loaded rows and the passed number, and never cleared. Both
     * save calls send a snapshot of it, so the saved phones are exactly the rows shown.
     */
    private val phones = ArrayList<PublicContact.Phone>()

    /**
     * Holds the load and save subscriptions so onDestroy can drop them together.
     */
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(getString(R.string.add_contact), true)


        val p10 = Theme.dp(10f)
        val scrollView = ScrollView(this)
        scrollView.setBackgroundColor(theme.getColor("key_mainBackground"))
        // Stretches the content to at least the screen height when the cards are shorter than the
        // viewport.
        scrollView.isFillViewport = true
        setContentView(scrollView, ViewUtils.frameMatchMatch())

        val rootView =  LinearLayout(this)
        scrollView.addView(rootView, ViewUtils.scrollMatchMatch())
        rootView.orientation = LinearLayout.VERTICAL


        val nameCard = CardView(this)
        rootView.addView(nameCard,
            ViewUtils.linearMatchWrap().apply { setMargins(ViewUtils.cardMargin, Theme.dp(20f), ViewUtils.cardMargin, Theme.dp(10f)) })
        nameCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        nameCard.cardElevation = Theme.dp(1f).toFloat()
        nameCard.radius = ViewUtils.cardRadius

        val nameLyt = LinearLayout(this)
        nameCard.addView(nameLyt, ViewUtils.frameMatchWrap())
        nameLyt.setPadding(Theme.dp(20f), p10, Theme.dp(20f), p10)
        nameLyt.orientation = LinearLayout.VERTICAL

        val avtBtnP = ViewUtils.linearParams(100, 100)
        avtBtnP.gravity = Gravity.CENTER_HORIZONTAL
        avtBtnP.setMargins(p10, p10, p10, Theme.dp(20f))

        avatarImg = AvatarImageView(this)
        nameLyt.addView(avatarImg, avtBtnP)
        avatarImg.image.setImageResource(R.drawable.ic_avatar)

        usernameTv = TextView(this)
        nameLyt.addView(usernameTv, ViewUtils.linearMatchWrap())
        // Stays hidden unless an account with a non-null userName is loaded in initData.
        usernameTv.visibility = View.GONE
        usernameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        usernameTv.setTextColor(theme.getColor("key_rowTextBlack"))
        val ps = Theme.dp(5f)
        usernameTv.setPadding(ps, ps, ps, ps)
        usernameTv.gravity = Gravity.CENTER

        val firstTL = TextInputLayout(this)
        firstTL.defaultHintTextColor = ViewUtils.inputLytStatList
        nameLyt.addView(firstTL, ViewUtils.linearMatchWrap())
        firstTL.hint = getString(R.string.first_name)

        firstEdt = AppCompatEditText(this)
        firstTL.addView(firstEdt, ViewUtils.linearMatchWrap().apply { bottomMargin = p10 })
        firstEdt.isFocusableInTouchMode = true
        firstEdt.setSingleLine(true)
        // Caps each name at 15 characters as typed or set.
        firstEdt.filters = arrayOf(InputFilter.LengthFilter(15))
        firstEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        firstEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        firstEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        // Runs on every change, including the setText calls in initData, and redraws the avatar
        // from the combined first and last name.
        firstEdt.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // A stored thumbnail wins over the name-based avatar, so typing never overwrites
                // it.
                if (haveAvatar) return

                val firstText = firstEdt.text
                val lastText = lastEdt.text
                // Both fields are read, so either watcher sees the full name. For example, first
                // "Ann" and empty last gives "Ann ", which trims to "Ann" and takes the else
                // branch. Two empty fields give " ", which trims to empty and restores the default
                // icon.
                val name = "$firstText $lastText"
                if (TextUtils.isEmpty(name.trim { it <= ' ' })) {
                    avatarImg.image.setImageResource(R.drawable.ic_avatar)
                }else {
                    // The placeholder comes from ViewUtils.getEmptyAvatar(name), so the picture
                    // follows the typed name and is cropped to a circle.
                    GlideApp.with(this@AddEditContactActivity).asBitmap().load("none").circleCrop()
                        .placeholder(ViewUtils.getEmptyAvatar(name))
                        .into(avatarImg.image)
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        val lastTL = TextInputLayout(this)
        lastTL.defaultHintTextColor = ViewUtils.inputLytStatList
        nameLyt.addView(lastTL, ViewUtils.linearMatchWrap())
        lastTL.hint = getString(R.string.last_name)

        lastEdt = AppCompatEditText(this)
        lastTL.addView(lastEdt, ViewUtils.linearMatchWrap())
        lastEdt.isFocusableInTouchMode = true
        lastEdt.setSingleLine(true)
        lastEdt.filters = arrayOf(InputFilter.LengthFilter(15))
        lastEdt.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        lastEdt.setTextColor(theme.getColor("key_rowTextBlack"))
        lastEdt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        // Same logic as the first-name watcher, so editing either field keeps the avatar in step
        // with the whole name.
        lastEdt.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (haveAvatar) return

                val firstText = firstEdt.text
                val lastText = lastEdt.text
                val name = "$firstText $lastText"

                if (TextUtils.isEmpty(name.trim { it <= ' ' })) {
                    avatarImg.image.setImageResource(R.drawable.ic_avatar)
                }else {
                    GlideApp.with(this@AddEditContactActivity).asBitmap().load("none").circleCrop()
                        .placeholder(ViewUtils.getEmptyAvatar(name))
                        .into(avatarImg.image)
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        val phonesCard = CardView(this)
        rootView.addView(phonesCard,
            ViewUtils.linearMatchWrap().apply { setMargins(ViewUtils.cardMargin, Theme.dp(10f), ViewUtils.cardMargin, Theme.dp(20f)) })
        phonesCard.setCardBackgroundColor(theme.getColor("key_blockView"))
        phonesCard.cardElevation = Theme.dp(1f).toFloat()
        phonesCard.radius = ViewUtils.cardRadius

        phonesLyt = LinearLayout(this)
        phonesCard.addView(phonesLyt, ViewUtils.cardMatchWrap())
        phonesLyt.orientation = LinearLayout.VERTICAL

        // Must run after the views exist, because initData writes into the fields and phonesLyt.
        initData()
    }

    private fun initData(){

        val accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID)
        val contactId = intent.getStringExtra(EXTRA_CONTACT_ID)
        val number = intent.getStringExtra(EXTRA_NUMBER)
        val foreignAction = intent.getStringExtra(EXTRA_ACTION)
        // A missing action falls back to Add. A string matching neither constant makes valueOf
        // throw IllegalArgumentException.
        action = Action.valueOf(foreignAction?:Action.Add.name)

        setActivityTitle(getString(if (action == Action.Add) R.string.add_contact else R.string.edit_contact), true)

        // contactId takes priority: when both ids are passed, only the contact is loaded and
        // accountId is ignored.
        if (contactId != null){
            progressDialog.show()
            bag.add(getContactKit(NCPCore.instance).controller.getContactById(contactId)
                .subscribe({
                    contact = it
                    // Set before the setText calls below, so the watchers they trigger already
                    // skip the name avatar when a thumbnail exists.
                    haveAvatar = it.localThumbId != null
                    firstEdt.setText(it.firstName)
                    lastEdt.setText(it.lastName)
                    avatarImg.showAvatar(it, true)
                    val phoneEntities = it.entities
                        .filter { p -> p.eType == "phone" }
                    phoneEntities.forEachIndexed { index, p ->

                        val numberItem = RowNumberItem(this)
                        phonesLyt.addView(numberItem, ViewUtils.linearMatchWrap())
                        numberItem.typeTv.text = p.eLabel
                        numberItem.numberTv.text = p.value.toDisplayNumber()

                        // Adds a divider after every row but the last. For example, three phones
                        // give row, divider, row, divider, row.
                        if (index < (phoneEntities.size - 1)) {
                            val dividerParam = ViewUtils.linearParams(-1, 1, 0f)
                            dividerParam.setMarginStart(Theme.dp(20f))

                            val divider = View(this)
                            divider.setBackgroundColor(theme.getColor("key_dividerGrey"))
                            phonesLyt.addView(divider, dividerParam)
                        }

                        // Stored in e164 form for saving, while the row shows the display form.
                        phones.add(PublicContact.Phone(p.value.e164Number(), p.eLabel))

                    }
                    progressDialog.dismiss()
                }){
                    progressDialog.dismiss()
                    Log.e("AddContact", it.toString())
                    finish()
                })

        }else if (accountId != null){
            // Account branch: taken only when no contactId was passed. It pre-fills the form from
            // the account with the given id.
            progressDialog.show()
            bag.add(getAccount(NCPCore.instance).getAccount(accountId)
                .subscribe({
                    // UI work is posted to the main thread because this subscriber touches views
                    // and dialogs.
                    runOnUiThread {
                        account = it
                        haveAvatar = it.localThumbName != null
                        firstEdt.setText(it.firstName)
                        lastEdt.setText(it.lastName)

                        avatarImg.showAvatar(it, true)

                        // A number passed in the intent replaces the account's phones
                        if (number == null) {
                            // Only MAIN phones are listed. The divider rule matches the contact
                            // branch: one divider between each pair of rows.
                            val mainPhones = it.phones
                                .filter { p -> p.type == "MAIN" }
                            mainPhones.forEachIndexed { index, p ->

                                val numberItem = RowNumberItem(this)
                                phonesLyt.addView(numberItem, ViewUtils.linearMatchWrap())
                                numberItem.typeTv.text = p.type
                                numberItem.numberTv.text = p.number

                                if (index < (mainPhones.size - 1)) {
                                    val dividerParam = ViewUtils.linearParams(-1, 1, 0f)
                                    dividerParam.setMarginStart(Theme.dp(20f))

                                    val divider = View(this)
                                    divider.setBackgroundColor(theme.getColor("key_dividerGrey"))
                                    phonesLyt.addView(divider, dividerParam)
                                }

                                // Rows kept by the filter above are saved with the label "main",
                                // with the number converted to e164.
                                val type = if (p.type == "MAIN") "main" else "mobile"
                                phones.add(PublicContact.Phone(p.number.e164Number(), type))
                            }
                        }

                        // Shows the account's userName prefixed with "@" and hides the line when
                        // it is null.
                        val username = it.userName
                        if (username != null){
                            usernameTv.text = "@$username"
                            usernameTv.visibility = View.VISIBLE
                        } else {
                            usernameTv.visibility = View.GONE
                        }

                        progressDialog.dismiss()
                    }
                }){
                    // Only the dialog dismissal is posted to the UI thread; the screen then closes
                    // without a result.
                    runOnUiThread {
                        progressDialog.dismiss()
                    }
                    Log.e("AddContact", it.toString())
                    finish()
                })
        }

        // Runs right after the loads are started, for either branch or neither. When a load
        // delivers later, this "mobile" row sits above the loaded rows, and its phone comes first
        // in the list.
        if (number != null){
            val numberItem = RowNumberItem(this)
            phonesLyt.addView(numberItem, ViewUtils.linearMatchWrap())
            numberItem.typeTv.text = "mobile"
            numberItem.numberTv.text = number.toDisplayNumber()

            phones.add(PublicContact.Phone(number.e164Number(), "mobile"))
        }
    }

    private fun addContact(){

        // Without a core connection, nothing is shown or sent from here.
        if (!ChatUiUtils.isCoreConnected(this)) return

        progressDialog.show()

        val firstName = firstEdt.text.toString().trim()
        val lastName = lastEdt.text.toString().trim()

        // Reuses the loaded contact's id, which the Add path can have after loading by contactId;
        // otherwise a fresh random UUID is used.
        val foreignId = contact?.id ?: UUID.randomUUID().toString()

        // Sends the names as trimmed at this moment, with the phones list copied into an array.
        bag.add(getContactKit(NCPCore.instance).controller.addContact(foreignId, firstName, lastName, phones.toTypedArray())
            .subscribe({
                progressDialog.dismiss()

                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.contact_saved))
                // Not cancelable, so the only way out is OK, which calls close() and returns
                // RESULT_OK.
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.ok){ d, _ ->
                    d.dismiss()
                    close()
                }

                dialog = builder.create()
                dialog?.show()

            }){
                progressDialog.dismiss()
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.error_add_new_contact))
                builder.setPositiveButton(R.string.ok){ d, _ ->
                    d.dismiss()
                    // Retry calls addContact again, which re-checks the connection and re-reads
                    // the fields, so edits made meanwhile are included.
                    addContact()
                }

                builder.setNegativeButton(R.string.cancel){ d, _ ->
                    d.dismiss()
                }

                dialog = builder.create()
                dialog?.show()

            })
    }

    private fun updateContact(){

        // Without a loaded contact there is nothing to update; onOptionsItemSelected only calls
        // this when contact is set.
        val c = contact ?: return

        if (!ChatUiUtils.isCoreConnected(this)) return

        progressDialog.show()

        val firstName = firstEdt.text.toString().trim()
        val lastName = lastEdt.text.toString().trim()

        // Updates by the loaded contact's id with the current trimmed names and every phone in the
        // list.
        bag.add(getContactKit(NCPCore.instance).controller.updateContact(c.id, firstName, lastName, phones.toTypedArray())
            .subscribe({
                progressDialog.dismiss()

                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.contact_updated))
                builder.setCancelable(false)
                builder.setPositiveButton(R.string.ok){ d, _ ->
                    d.dismiss()
                    close()
                }

                builder.create().show()

            }){
                progressDialog.dismiss()
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.request_error_repeat))
                builder.setPositiveButton(R.string.ok){ d, _ ->
                    d.dismiss()
                    // Retry repeats the whole update with freshly read names.
                    updateContact()
                }
                builder.setNegativeButton(R.string.cancel){ d, _ -> d.dismiss() }

                dialog = builder.create()
                dialog?.show()

            })
    }
    /**
     * Sets RESULT_OK on the parent activity when this one is embedded in another, otherwise on
     * itself, so the starter of REQUEST_CODE sees success. finish() then closes the screen.
     */
    private fun close(){
        val intent = Intent()
        if (parent == null) {
            setResult(RESULT_OK, intent)
        } else {
            parent.setResult(RESULT_OK, intent)
        }
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 101 is the one handled in onOptionsItemSelected. It is always shown as a done
        // icon in the bar.
        menu.add(0, 101, 0, R.string.save).setIcon(ViewUtils.getMenuIcon(nexus.appui.R.drawable.ic_done, this)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            101 -> {
                // Only the first name is required; a blank or whitespace-only value shows the
                // add_contact_name error instead of saving.
                if (firstEdt.text.toString().isNotBlank()) {
                    // Add with an empty phone list goes to updateContact when a contact was loaded
                    // by contactId. Otherwise an error is shown.
                    if (action == Action.Add && phones.isNotEmpty()) addContact()
                    else if (contact == null) ViewUtils.showErrorDialog(this, null, getString(R.string.error_add_new_contact), false)
                    else updateContact()
                }
                else ViewUtils.showErrorDialog(this, null, getString(R.string.add_contact_name), false)
            }
        }
        // Falls through to the base handler for every item, including 101 after it has been
        // handled.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Clearing disposes every pending load or save, so their callbacks no longer touch this
        // destroyed activity's views or dialogs.
        bag.clear()
        super.onDestroy()
    }
}
