/*
 * Shows one profile source as a card and, for a "primary" source, a transaction list beneath it,
 * with an options menu that offers transfer, top-up or delete depending on the source type. The
 * profile and source reach the activity through static companion fields that createIntent sets
 * before launch, not through intent extras, so onCreate finishes at once when no source was set.
 * Two controller event streams keep the card and list current. Their subscriptions share one
 * CompositeDisposable, which onDestroy clears before resetting the static fields.
 */
package nexus.wallet.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import io.reactivex.rxjava3.disposables.CompositeDisposable
import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener
import nexus.core.NCPCore
import nexus.core.util.NotifyObject
import nexus.core.util.NotifyType
import nexus.wallet.R
import nexus.wallet.getWalletKit
import nexus.wallet.models.ProfileObject
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.models.TransactionObject
import nexus.wallet.ui.dialogs.TopUpDialog
import nexus.wallet.ui.dialogs.TransactionViewDialog
import nexus.wallet.ui.views.CreditCardVew
import nexus.wallet.ui.views.TransactionLayout
import nexus.wallet.utils.Utils

class ProfileSourceViewActivity : BaseActivity()
{
    companion object
    {
        // These are static holders read by every instance. createIntent fills them and onDestroy
        // nulls them, so a second createIntent call before launch overwrites the first.
        private var profile: ProfileObject? = null
        private var profileSource: ProfileSourceObject? = null

        // Stores both arguments in the companion fields and returns a plain intent with no extras.
        // The caller must start it after this call for onCreate to find the source.
        fun createIntent(
            context: Context,
            profile: ProfileObject,
            profileSource: ProfileSourceObject
        ): Intent
        {
            ProfileSourceViewActivity.profile = profile
            ProfileSourceViewActivity.profileSource = profileSource

            return Intent(context, ProfileSourceViewActivity::class.java)
        }
    }

    private var transactionLyt: TransactionLayout? = null

    /**
     * These are menu item ids; onOptionsItemSelected matches item.itemId against them to pick the
     * action.
     */
    private val MENU_DELETE = 22
    private val MENU_TOPUP = 33
    private val MENU_TRANSFER = 44

    /**
     * Holds every Rx subscription this screen makes, so onDestroy can drop them together.
     */
    private val bag = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setActivityTitle(getString(R.string.wallet), true)

        // With no stored source, for example after onDestroy has reset the fields, there is
        // nothing to show, so the else branch finishes the activity.
        if (profileSource != null)
        {
            val rootView = LinearLayout(this)

            setContentView(rootView)

            rootView.orientation = LinearLayout.VERTICAL

            rootView.setBackgroundColor(Theme.getColor("key_mainBackground"))

            val card = CreditCardVew(this)
            rootView.addView(card, ViewUtils.linearMatchWrap())
            card.showData(profileSource!!)
            // Tapping the card leaves the screen the same way the back button does.
            card.setDebounceClickListener {
                this.onBackPressed()
            }

            // Only "primary" sources get a transaction list. For any other type, transactionLyt
            // stays null, so every later ?. call on it does nothing.
            if (profileSource?.type == "primary")
            {
                transactionLyt = TransactionLayout(this, bag)

                val tLp = ViewUtils.linearMatchMatch()
                tLp.setMargins(Utils.dp(20f), Utils.dp(20f), Utils.dp(20f), Utils.dp(10f))
                rootView.addView(transactionLyt, tLp)

                transactionLyt?.setListener(object :
                    TransactionLayout.TransactionsListener
                {
                    override fun transactionClicked(transaction: TransactionObject)
                    {
                        TransactionViewDialog.getInstance(this@ProfileSourceViewActivity,
                            transaction).show()
                    }
                })

                // The source is handed to the list on the UI thread 300 ms after creation rather
                // than immediately.
                AppUIController.runOnUIThread({ transactionLyt?.setProfileSource(profileSource) },
                    300)
            }

            // Each transaction the controller emits is appended on the UI thread, but only while
            // the activity is neither finishing nor destroyed. The empty error handler ignores
            // stream errors.
            this.bag.add(
                getWalletKit(NCPCore.getInstance()).controller
                    .getTransactionUpdateEvent()
                    .subscribe({ transaction: TransactionObject ->
                        runOnUiThread {
                            if (!isFinishing && !isDestroyed)
                                transactionLyt?.addTransaction(transaction)
                        }
                    }, {}))

            // Only Update notifications whose id matches the shown source are applied. For
            // example, an Update for a different id, or any non-Update type, returns at once.
            this.bag.add(
                getWalletKit(NCPCore.getInstance()).controller
                    .getProfileSourceUpdateEvent()
                    .subscribe({ notify: NotifyObject<ProfileSourceObject> ->
                        if (notify.type != NotifyType.Update || profileSource?.id != notify.value.id)
                            return@subscribe

                        runOnUiThread {
                            if (!isFinishing && !isDestroyed)
                            {
                                // The field is static, so the menu and later reads also see the
                                // replacement.
                                profileSource = notify.value
                                card.showData(profileSource!!)
                                transactionLyt?.setProfileSource(profileSource)
                            }
                        }

                    }, {}))
        }
        else
        {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        val delegate = getWalletKit(NCPCore.getInstance()).controller.delegate

        // No source actions when the delegate disallows top-ups
        if (delegate != null && !delegate.canTopUp()) return super.onCreateOptionsMenu(menu)

        // For example, "primary" gets Transfer and Top-up, "secondary" gets Transfer and Delete,
        // and any other type gets only Delete.
        profileSource?.let { profileSource ->
            if (profileSource.type == "primary" ||
                profileSource.type == "secondary")
                menu.add(0, MENU_TRANSFER, 1,
                    R.string.transfer)

            if (profileSource.type == "primary")
                menu.add(0, MENU_TOPUP, 1, R.string.topup)
            else
                menu.add(0, MENU_DELETE, 1, R.string.delete_source)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem
    ): Boolean
    {
        if (item.itemId == MENU_DELETE)
        {
            // Deletion runs only after the user confirms in the dialog.
            ViewUtils.showDialog(this, null, getString(R.string.delete_this_card))
            { _, _ ->
                profileSource?.let { deleteSource(it) }
            }
        }
        else if (item.itemId == MENU_TOPUP)
        {
            if (profileSource != null)
            {
                TopUpDialog.getInstance(this).show()
            }
        }
        else if (item.itemId == MENU_TRANSFER)
        {
            profileSource?.let {
                TransferActivity.getInstance(this, it.id, 555)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The progress dialog stays up while the removal request runs. On success the screen closes;
     * on error the dialog is hidden and the screen stays.
     */
    private fun deleteSource(profileSource: ProfileSourceObject
    )
    {
        progressDialog.show()

        this.bag.add(
            getWalletKit(NCPCore.getInstance()).controller
                .requestIntentProfileSourceRemove(profileSource.id).subscribe({
                    progressDialog.dismiss()

                    onBackPressed()
                },
                {
                    progressDialog.dismiss()
                })
        )
    }

    override fun onDestroy()
    {
        // Clearing disposes the subscriptions so that no callback touches the views after
        // destruction.
        this.bag.clear()

        super.onDestroy()

        // These are reset after super, so a later launch without createIntent finds no source and
        // finishes.
        profileSource = null
        profile = null
    }
}
