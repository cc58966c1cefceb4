/*
 * Builds, in code, a settings screen where the signed-in user changes their username. On view
 * creation it loads the current account behind a progress dialog, puts the stored name into the
 * text field, and closes the screen if loading fails. Each edit is checked locally against a
 * character pattern and a minimum length, then against the server for availability when it differs
 * from the stored name. The shared validUsername flag decides whether the toolbar's save item is
 * visible. Saving sends the trimmed text as a profile update and pops the fragment on success, and
 * every Rx subscription is collected in one CompositeDisposable that is cleared in onDestroy.
 */
package us.jalrelin.app.ui.settings.account

import android.animation.LayoutTransition
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.transition.TransitionInflater
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView

import com.google.android.material.appbar.MaterialToolbar

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.kotlin.addTo

import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.core.methods.EndpointError
import nexus.core.models.AccountObject

import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class EditUsernameFragment : BaseFragment() {

    /**
     * Drives the save item's visibility through invalidateOptionsMenu. Edits set it false, and it
     * turns true only after a successful availability check or when the field is empty.
     */
    private var validUsername = false
    /**
     * Assigned in onCreateView, so the text watcher, the save handler and checkUsername must only
     * run after the view is built.
     */
    private lateinit var usernameEdt: EditText
    /**
     * Holds the account load, the availability checks and the save request, so that clearing it in
     * onDestroy stops all of their callbacks.
     */
    private val bag = CompositeDisposable()
    private var account: AccountObject? = null
    private lateinit var checkTv: TextView

    /**
     * The name stored on the server, set by setInfo. Text equal to it is not sent for an
     * availability check.
     */
    private var currentUsername: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())
        // Slides the screen in when it enters.
        enterTransition = inflater.inflateTransition(R.transition.slide_right)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val typeface = AppUtils.getFont()
        val rootLyt = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutTransition = LayoutTransition()
        }

        // Spacing values in pixels, computed once and reused as padding and margins below.
        val p10 = AndroidUtils.dp(10f)
        val p5 = AndroidUtils.dp(5f)

        toolbar = MaterialToolbar(requireContext())
        toolbar.apply {
            rootLyt.addView(this, ViewUtils.frameMatchWrap())
            setBackgroundColor(theme.getColor("key_actionBar"))
            setTitleTextColor(theme.getColor("key_actionBarText"))
            setSubtitleTextColor(theme.getColor("key_actionBarText"))
            setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
            elevation = Theme.dp(5f).toFloat()
            this@EditUsernameFragment.setTitle(us.jalrelin.app.R.string.change_username)
            setNavigationIcon(nexus.chatui.R.drawable.ic_arrow_back)
            inflateMenu(us.jalrelin.app.R.menu.edit_account)
            menu?.findItem(us.jalrelin.app.R.id.menu_save)?.run {
                icon?.setColorFilter(
                    Theme.getColor("key_actionBarText"),
                    PorterDuff.Mode.SRC_IN
                )
            }
            navigationIcon?.setColorFilter(
                theme.getColor("key_actionBarText"),
                PorterDuff.Mode.SRC_IN
            )
            setNavigationOnClickListener {
                finish()
            }
            // Every menu click returns true, so it counts as handled. Only the save item triggers
            // an action.
            setOnMenuItemClickListener {
                if (it.itemId == us.jalrelin.app.R.id.menu_save) {
                    // Trimming drops leading and trailing characters up to and including the
                    // space, so a typed name with stray spaces or control characters is sent
                    // without them.
                    val username = usernameEdt.text.toString().trim { c -> c <= ' ' }
                    setUsername(username)
                }
                true
            }
        }

        val scrollView = ScrollView(requireContext()).apply {
            // The scroll view gets zero height and weight 1, so it takes the space left below the
            // toolbar.
            rootLyt.addView(this, ViewUtils.linearParams(-1, 0, 1f))
            isVerticalScrollBarEnabled = false
            isFillViewport = true
            setBackgroundColor(theme.getColor("key_mainBackground"))
        }

        val mainLinear = LinearLayout(requireContext()).apply {
            scrollView.addView(this, ViewUtils.scrollMatchWrap())
            orientation = LinearLayout.VERTICAL
            isFocusableInTouchMode = true
            isFocusable = true
        }

        val cardName = CardView(requireContext()).apply {
            val cnLp = ViewUtils.linearMatchWrap()
            cnLp.setMargins(ViewUtils.getCardMargin(), Theme.dp(20f), ViewUtils.getCardMargin(), 0)
            mainLinear.addView(this, cnLp)
            setCardBackgroundColor(theme.getColor("key_blockView"))
            radius = ViewUtils.getCardRadius()
            setContentPadding(p10, p10, p10, p10)
            cardElevation = AndroidUtils.dp(1f).toFloat()
        }

        val cardLyt = LinearLayout(requireContext()).apply {
            cardName.addView(this, ViewUtils.cardMatchWrap())
            orientation = LinearLayout.VERTICAL
            isFocusableInTouchMode = true
            isFocusable = true
            setPadding(p10, 0, p10, 0)
        }

        val nameLyt = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            cardLyt.addView(this, ViewUtils.cardMatchWrap())
        }

        TextView(requireContext()).apply {
            nameLyt.addView(this, ViewUtils.linearWrapWrap())
            setTypeface(typeface)
            text = "@"
            setTextColor(theme.getColor("key_primaryColor"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }

        usernameEdt = EditText(requireContext()).apply {
            val nmLp = ViewUtils.linearMatchWrap()
            nmLp.weight = 1f
            nameLyt.addView(this, nmLp)
            isSingleLine = true
            setTypeface(typeface)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            // Caps input at 20 characters. The pattern check and the length check in onTextChanged
            // only ever see text up to this length.
            filters = arrayOf(InputFilter.LengthFilter(20))
            setTextColor(theme.getColor("key_rowTextBlack"))
            setHintTextColor(theme.getColor("key_greyColor"))
            setHint(us.jalrelin.app.R.string.username)
        }

        // Shared status line for the length, pattern, availability and request-error messages. It
        // starts hidden and is hidden again on each edit.
        checkTv = TextView(requireContext()).apply {
            val cLp = ViewUtils.linearMatchWrap()
            cLp.setMargins(AndroidUtils.dp(20f), p5, AndroidUtils.dp(20f), p5)
            mainLinear.addView(this, cLp)
            setTypeface(typeface)
            visibility = View.GONE
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }

        TextView(requireContext()).apply {
            val dLp = ViewUtils.linearMatchWrap()
            dLp.setMargins(ViewUtils.getDescPadding(), p10, ViewUtils.getDescPadding(), p10)
            mainLinear.addView(this, dLp)
            setTypeface(typeface)
            gravity = Gravity.CENTER
            setTextColor(theme.getColor("key_greyColor"))
            // Fills the description string's placeholder with the app name.
            text =
                String.format(
                    getString(us.jalrelin.app.R.string.username_desc),
                    getString(us.jalrelin.app.R.string.app_name)
                )
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }

        // The dialog stays up until the account arrives or fails. On failure the screen closes,
        // because there is no current name to edit.
        progressDialog.show()
        getAccount(NCPCore.getInstance()).getCurrentAccount()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                this@EditUsernameFragment.account = it
                progressDialog.dismiss()
                // setText inside setInfo fires onTextChanged. The text then matches
                // currentUsername, so no availability check is started and save stays hidden while
                // the name is unchanged.
                setInfo(it)
            }, Consumer {
                progressDialog.dismiss()
                finish()
            })
            .addTo(bag)

        usernameEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val s = charSequence.toString()
                checkTv.visibility = View.GONE
                // For example, "ab" passes the pattern but fails the length test and shows
                // username_min, "a-b" fails the pattern, and "alice" (5 chars) goes to the server
                // only if it differs from the stored name.
                if (s.isNotEmpty()) {
                    // Cleared before any check so save is hidden while a new value is unverified.
                    // Only checkUsername's success callback sets it back to true.
                    validUsername = false
                    if (validUsername(s)) {
                        // Names need at least five characters. A four-letter name shows the
                        // minimum-length message.
                        if (s.length > 4) {
                            if (currentUsername == null
                                || currentUsername != s) {
                                checkUsername(s)
                            } else {
                                validUsername = false
                            }
                        } else {
                            checkTv.setText(us.jalrelin.app.R.string.username_min)
                            checkTv.setTextColor(Color.RED)
                            checkTv.visibility = View.VISIBLE
                        }
                    } else {
                        checkTv.setText(us.jalrelin.app.R.string.username_invalid)
                        checkTv.setTextColor(Color.RED)
                        checkTv.visibility = View.VISIBLE
                    }
                } else {
                    // An empty field sets the flag true, so save becomes visible and tapping it
                    // sends an empty username.
                    validUsername = true
                }
                // Runs after each edit, so the save item follows whatever the flag was just set
                // to.
                invalidateOptionsMenu()
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        // Tied to the view lifecycle, so this back handling is removed when the view is destroyed
        // and pops the back stack in place of the default back action.
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }

        })

        return rootLyt
    }

    /**
     * A null userName becomes empty text, which leaves currentUsername null, so any later
     * non-empty valid name is checked against the server.
     */
    private fun setInfo(acc: AccountObject){
        currentUsername = acc.userName
        usernameEdt.setText(currentUsername ?: "")
    }

    override fun onDestroy() {
        // clear disposes every subscription in the bag, so pending load, check or save callbacks
        // do not touch the fragment after it is destroyed.
        bag.clear()
        super.onDestroy()
    }

    private fun setUsername(username: String) {
        // When the core is not connected nothing happens: no dialog, no message and no request.
        if (AppUtils.isCoreConnected(requireActivity())) {
            progressDialog.show()
            getAccount(NCPCore.getInstance())
                .requestSetProfile(username, null, null, null)
                .subscribe(Consumer {
                    progressDialog.dismiss()
                    Toast.makeText(requireContext(), us.jalrelin.app.R.string.username_updated, Toast.LENGTH_LONG)
                        .show()
                    // Leaves the screen only after the server accepts the change.
                    finish()
                }, Consumer {
                    progressDialog.dismiss()
                    // Only EndpointError opens a dialog, and its OK button resends the same
                    // username. Other errors show a short message.
                    if (it is EndpointError) {
                        ViewUtils.getAlertDialog(
                            requireContext(),
                            null,
                            getString(us.jalrelin.app.R.string.server_error)
                        ).setPositiveButton(us.jalrelin.app.R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                            setUsername(username)
                        }
                            .create().show()
                    } else {
                        Toast.makeText(requireContext(), nexus.chatui.R.string.request_error_repeat, Toast.LENGTH_LONG)
                            .show()
                    }
                })
                .addTo(bag)
        }
    }

    /**
     * Shows a "checking" message right away. The result callbacks then replace it or change its
     * colour.
     */
    private fun checkUsername(username: String) {
        checkTv.setText(us.jalrelin.app.R.string.checking_username)
        checkTv.setTextColor(theme.getColor("key_greyColor"))
        checkTv.visibility = View.VISIBLE
        getAccount(NCPCore.getInstance())
            .requestCheckAvailable(username, "USERNAME")
            .subscribe(Consumer {
                // Drops late replies. If the user typed on while the request was in flight, the
                // reply for the old text must not mark the newer text as valid.
                if (isAdded && usernameEdt.text.toString() == username) {
                    // A true result goes to the "taken" branch, and only a false result makes the
                    // name valid.
                    if (it) {
                        checkTv.setText(us.jalrelin.app.R.string.username_taken)
                        checkTv.setTextColor(Color.RED)
                        checkTv.visibility = View.VISIBLE
                    } else {
                        validUsername = true
                        checkTv.text =
                            String.format("%s %s", username, getString(us.jalrelin.app.R.string.is_available))
                        // Colour used for the "available" message.
                        checkTv.setTextColor(-0xbe4a7f)
                        checkTv.visibility = View.VISIBLE
                        // Needed here because this success arrives after onTextChanged has already
                        // hidden save.
                        invalidateOptionsMenu()
                    }
                }
            }, Consumer {
                // Only the colour and text change on error. The line is already visible from the
                // start of this method.
                if (isAdded) {
                    checkTv.setTextColor(Color.RED)
                    checkTv.setText(nexus.chatui.R.string.request_error_repeat)
                }
            }).addTo(bag)
    }

    private fun invalidateOptionsMenu() {
        // Looks the item up on each call, so the toolbar menu must be inflated first, which
        // onCreateView does before any text event.
        toolbar.menu.findItem(us.jalrelin.app.R.id.menu_save).isVisible = validUsername
    }

    /**
     * Allows only ASCII letters, digits, underscore and dot, with at least one character. matches
     * tests the whole string, so "a b" fails.
     */
    fun validUsername(username: String): Boolean {
        val pattern = "^[a-zA-Z0-9_.]+$".toRegex()
        return pattern.matches(username)
    }

    /**
     * Pops the top entry of the activity's fragment back stack. It is shared by the navigation
     * icon, back press, load failure and a successful save.
     */
    private fun finish() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    companion object {
        const val TAG = "EditUsernameFragment"

        @JvmStatic
        fun getInstance(): EditUsernameFragment {
            return EditUsernameFragment()
        }
    }

}
