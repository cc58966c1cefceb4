/*
 * Shows a titled list of wallet transactions for profileSource, with a centered spinner drawn over
 * it while a page loads. Setting profileSource clears the list when it is null and starts a load
 * otherwise. The adapter's loadNext callback asks for further pages, and addTransaction merges
 * single items into the same list. The shared loadingNext flag lets only one request run at a
 * time. Results are applied only while ctx is neither finishing nor destroyed.
 */
package nexus.wallet.ui.views

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.wallet.R
import nexus.wallet.getWalletKit
import nexus.wallet.adapters.TransactionAdapter
import nexus.wallet.models.ProfileSourceObject
import nexus.wallet.models.TransactionObject
import nexus.wallet.utils.Utils.Companion.dp

class TransactionLayout(val ctx: Activity, val bag: CompositeDisposable): FrameLayout(ctx) {
    private val progress: ProgressBar
    private val rv: RecyclerView
    private var adapter: TransactionAdapter
    var profileSource: ProfileSourceObject? = null
        set(value) {
            field = value
            // Cleared before loading so that a new source can start a request even after the
            // previous source had stopped paging.
            loadingNext = false
            if (profileSource == null) {
                adapter.transactions.clear()
                adapter.notifyDataSetChanged()
            } else {
                loadTransactions()
            }
        }

    private var loadingNext: Boolean = false
    /**
     * Replaces the item with the same transactionId in place. Otherwise the new item goes before
     * the first item whose createdAt is later, with a missing createdAt counting as 0.0, or at the
     * front when no item is later. Every item already in the list needs a createdAt, or the !!
     * throws. For example, with times [5, 3], a new 4 goes to index 0.
     */
    fun addTransaction(transaction: TransactionObject) {
        if (profileSource == null) return
        val index = adapter.transactions.indexOfFirst { it.transactionId == transaction.transactionId }
        if (index != -1) {
            adapter.transactions[index] = transaction
            adapter.notifyDataSetChanged()
        } else {
            val i = adapter.transactions.indexOfFirst { it.createdAt!! > (transaction.createdAt ?: 0.0) }
            if (i != -1) {
                adapter.transactions.add(i, transaction)
                adapter.notifyDataSetChanged()
            } else {
                adapter.transactions.add(0, transaction)
                adapter.notifyDataSetChanged()
            }
        }
    }
    var listener: TransactionsListener? = null
    // The setter forms the account screen calls.
    @JvmName("listenerSet") fun setListener(listener: TransactionsListener?) { this.listener = listener }
    @JvmName("profileSourceSet") fun setProfileSource(profileSource: ProfileSourceObject?) { this.profileSource = profileSource }
    /**
     * A single-method interface, so callers can pass a lambda; it receives the rows the adapter
     * reports as clicked.
     */
    fun interface TransactionsListener {
        fun transactionClicked(transaction: TransactionObject)
    }

    private fun loadTransactions() {
        if (profileSource == null) return
        if (loadingNext) return
        loadingNext = true
        progress.visibility = View.VISIBLE
        // Pages hold 10 items, and the page number comes from the count already loaded, rounded
        // half to even: 0 items gives page 1, and 20 items gives 3. The current size is also sent
        // as the offset.
        val page = if (adapter.transactions.size == 0) 1 else (1 + kotlin.math.round(adapter.transactions.size / 10.0).toInt())
        bag.add(
            getWalletKit(NCPCore.instance).controller.requestTransactionAll(
                adapter.transactions.size,
                10,
                page
            ).subscribe(
                Consumer { tra ->
                    if (!ctx.isFinishing && !ctx.isDestroyed) {
                        progress.visibility = View.GONE
                        var i = 0
                        // Items already present by transactionId are skipped, so i counts only the
                        // new ones.
                        tra.forEach { t ->
                            if (adapter.transactions.firstOrNull { it.transactionId == t.transactionId } == null) {
                                adapter.transactions.add(t)
                                i++
                            }
                        }
                        // When no new item arrives, loadingNext stays true, and no further page is
                        // requested for this source.
                        if (i > 0) {
                            adapter.notifyDataSetChanged()
                            // A full page means more transactions may follow
                            if (i == 10) loadingNext = false
                        }
                    }
                },
                Consumer { e ->
                    if (!ctx.isFinishing && !ctx.isDestroyed) {
                        // Clearing the flag lets the next loadNext retry.
                        loadingNext = false
                        progress.visibility = View.GONE
                        e.printStackTrace()
                    }
                }
            )
        )
    }

    /**
     * The ProgressBar is added after the content so that it draws above it. adapter is built here,
     * before any profileSource assignment can use it.
     */
    init {
        val contentLyt = LinearLayout(ctx)
        addView(contentLyt, ViewUtils.frameMatchMatch())
        contentLyt.orientation = LinearLayout.VERTICAL

        progress = ProgressBar(ctx)
        progress.visibility = View.GONE
        addView(progress, ViewUtils.frameWrapWrap(Gravity.CENTER))

        val transTv = TextView(ctx)
        contentLyt.addView(transTv, ViewUtils.linearMatchWrap())
        transTv.setTextColor(Theme.getColor("key_rowTextBlack"))
        transTv.textSize = 18f
        transTv.setPadding(0, 0, 0, dp(10f))
        transTv.setTypeface(Theme.font_2, Typeface.BOLD)
        transTv.text = ctx.getString(R.string.latest_transaction)

        rv = RecyclerView(ctx)
        rv.background =
            ViewUtils.getRect(Theme.addTrans(Theme.getColor("key_greyColor"), 30), dp(15f))
        contentLyt.addView(rv, ViewUtils.linearMatchWrap())
        rv.addItemDecoration(SpaceItemDecoration(dp(20f)))
        rv.layoutManager = LinearLayoutManager(ctx)
        adapter = TransactionAdapter(ctx, ArrayList(), object : TransactionAdapter.AdapterListener {
            override fun loadNext() {
                loadTransactions()
            }

            override fun onClicked(transaction: TransactionObject) {
                // listener is read at click time, so a listener set after construction still gets
                // clicks.
                listener?.transactionClicked(transaction)
            }
        })
        rv.adapter = adapter
    }
}
