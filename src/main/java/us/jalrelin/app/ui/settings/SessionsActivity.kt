/*
 * Builds a screen in code that lists the account's sessions, with the current one in its own card
 * and the others in a list where each can be ended. onCreate builds the views and then calls
 * getData, which asks the core's session controller for the sessions. setRowData fills the current
 * row and each row that SessionAdapter binds. Tapping a row, or terminate all, asks for
 * confirmation and then calls removeSession, which sends one removal request per id and calls
 * getData again once they finish. Every subscription goes into bag, which onDestroy clears.
 */
package us.jalrelin.app.ui.settings

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.util.Locale

import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getSession
import nexus.core.methods.session.GetSessions
import nexus.core.methods.session.GetSessions.Session

import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.rows.RowSessionItem
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils
import us.jalrelin.app.utils.Dates

class SessionsActivity : BaseActivity() {
    /**
     * Holds only the sessions that are not current. It is the same list object given to
     * SessionAdapter, so getData's clear and addAll change what the adapter shows once
     * notifyDataSetChanged is called.
     */
    private val sessions: MutableList<Session> = mutableListOf()
    private lateinit var adapter: SessionAdapter
    private lateinit var current: RowSessionItem
    private lateinit var tvCloseDesc: TextView
    private lateinit var tvCloseAll: TextView
    private lateinit var tvCloseOneDesc: TextView
    private lateinit var cardCurrent: CardView
    private lateinit var cardOthers: CardView
    /**
     * Collects every request subscription from getData and removeSession so that onDestroy can
     * dispose them together.
     */
    private val bag = CompositeDisposable()
    private lateinit var dvLine: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityTitle(getString(R.string.active_sessions), true)
        val font = AppUtils.getFont()
        val dp10 = AndroidUtils.dp(10f)
        val dp20 = AndroidUtils.dp(20f)
        val rootLyt = NestedScrollView(this)
        setContentView(rootLyt)
        rootLyt.setBackgroundColor(theme.getColor("key_mainBackground"))
        // Blocks focus on all child views, so none of them, the RecyclerView included, can take
        // focus inside the scroll view.
        rootLyt.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        val lyt = LinearLayout(this)
        lyt.setPadding(0, dp10, 0, 0)
        rootLyt.addView(lyt, ViewUtils.scrollMatchMatch())
        lyt.orientation = LinearLayout.VERTICAL


        cardCurrent = CardView(this)
        // This same LayoutParams object is reused for cardOthers, so both cards share these
        // margins, and changing it changes both.
        val cardLp = ViewUtils.linearMatchWrap()
        cardLp.setMargins(ViewUtils.getCardMargin(), dp10, ViewUtils.getCardMargin(), 0)
        lyt.addView(cardCurrent, cardLp)
        cardCurrent.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardCurrent.cardElevation = AndroidUtils.dp(1f).toFloat()
        cardCurrent.radius = ViewUtils.getCardRadius()
        // Stays hidden until getData finds a session marked current and setRowData is called for
        // it with notClickable true.
        cardCurrent.visibility = View.GONE
        val cvLyt = LinearLayout(this)
        cardCurrent.addView(cvLyt, ViewUtils.frameMatchWrap())
        cvLyt.orientation = LinearLayout.VERTICAL
        val tvAeetings = TextView(this)
        cvLyt.addView(tvAeetings, ViewUtils.linearWrapWrap())
        tvAeetings.setTextColor(theme.getColor("key_primaryColor"))
        tvAeetings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvAeetings.setText(R.string.current_session)
        tvAeetings.setPadding(dp20, dp10, dp20, AndroidUtils.dp(5f))

        current = RowSessionItem(this)
        cvLyt.addView(current, ViewUtils.linearMatchWrap())


        dvLine = View(this)
        // A one-pixel divider above terminate all. getData hides it when there are no other
        // sessions.
        cvLyt.addView(dvLine, ViewGroup.LayoutParams.MATCH_PARENT, 1)
        dvLine.setBackgroundColor(theme.getColor("key_dividerGrey"))

        tvCloseAll = TextView(this)
        cvLyt.addView(tvCloseAll, ViewUtils.linearMatchWrap())
        tvCloseAll.setText(R.string.terminate_all_sessions)
        tvCloseAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvCloseAll.setPadding(dp20, dp10, dp20, dp10)
        tvCloseAll.setBackgroundResource(ViewUtils.selectableResId(this))
        tvCloseAll.isClickable = true
        tvCloseAll.isFocusable = true
        tvCloseAll.typeface = AppUtils.getFont()
        tvCloseAll.setTextColor(AndroidUtils.getColorResource(R.color.red))
        tvCloseAll.setOnClickListener {
            val builder = AlertDialog.Builder(this, Theme.dialogTheme)
            builder.setMessage(R.string.sessions_terminate_desc)
            builder.setNegativeButton(R.string.cancel) { dialogInterface: DialogInterface, _: Int -> dialogInterface.cancel() }
            builder.setPositiveButton(R.string.ok) { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
                // Only the non-current sessions are in sessions, so terminate all never sends the
                // current session's id. With an empty list, no request is made.
                val mapped = sessions.map { it.sessionID }
                if(mapped.isNotEmpty()){
                    removeSession(mapped)
                }
            }
            builder.create().show()
        }

        tvCloseDesc = TextView(this)
        lyt.addView(tvCloseDesc, ViewUtils.linearWrapWrap())
        tvCloseDesc.setTextColor(theme.getColor("key_greyColor"))
        tvCloseDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        tvCloseDesc.typeface = font
        tvCloseDesc.setText(R.string.close_sess_desc)
        tvCloseDesc.setPadding(ViewUtils.getDescPadding(), AndroidUtils.dp(8f), ViewUtils.getDescPadding(), Theme.dp(5f))
        tvCloseDesc.visibility = View.GONE


        cardOthers = CardView(this)
        lyt.addView(cardOthers, cardLp)
        cardOthers.setCardBackgroundColor(theme.getColor("key_blockView"))
        cardOthers.cardElevation = AndroidUtils.dp(1f).toFloat()
        cardOthers.radius = ViewUtils.getCardRadius()
        cardOthers.visibility = View.GONE

        val cvOthersLyt = LinearLayout(this)
        cardOthers.addView(cvOthersLyt, ViewUtils.frameMatchMatch())
        cvOthersLyt.orientation = LinearLayout.VERTICAL

        val tvOthers = TextView(this)
        cvOthersLyt.addView(tvOthers, ViewUtils.linearWrapWrap())
        tvOthers.setTextColor(theme.getColor("key_primaryColor"))
        tvOthers.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvOthers.setText(R.string.active_sessions)
        tvOthers.setPadding(dp20, dp10, dp20, AndroidUtils.dp(5f))

        val recycler = RecyclerView(this)
        cvOthersLyt.addView(recycler, ViewUtils.frameMatchMatch())
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.addItemDecoration(SpaceItemDecoration(0))
        adapter = SessionAdapter(sessions)
        recycler.adapter = adapter


        tvCloseOneDesc = TextView(this)
        lyt.addView(tvCloseOneDesc, ViewUtils.linearWrapWrap())
        tvCloseOneDesc.setTextColor(theme.getColor("key_greyColor"))
        tvCloseOneDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        tvCloseOneDesc.typeface = font
        tvCloseOneDesc.setText(R.string.tap_sess_to_terminate)
        tvCloseOneDesc.setPadding(ViewUtils.getDescPadding(), AndroidUtils.dp(8f), ViewUtils.getDescPadding(), dp10)
        tvCloseOneDesc.visibility = View.GONE

        getData()
    }

    /**
     * Only runs when AppUtils reports the core as connected; otherwise nothing is cleared or
     * requested. The list is emptied and the adapter notified before the request, so old rows
     * vanish while the progress dialog shows.
     */
    fun getData() {
        if (AppUtils.isCoreConnected(this)) {
            sessions.clear()
            adapter.notifyDataSetChanged()
            if (!progressDialog.isShowing) {
                progressDialog.show()
            }
            // The result callback is skipped once the activity is finishing or destroyed, so it
            // never touches views of a dead screen.
            bag.add(NCPCore.getInstance().getSession().requestGetSessions()
                .subscribe({ response: GetSessions.Response ->
                    if (!isFinishing && !isDestroyed) {
                        progressDialog.dismiss()
                        // Takes the first session flagged current. If none is flagged, cardCurrent
                        // keeps whatever visibility it had.
                        val currentSession = response.sessions.firstOrNull { it.isCurrent }
                        if (currentSession != null) {
                            setRowData(current, currentSession, true)
                        }
                        // For example, a response with one current session and two others leaves
                        // sessions with two entries, and the terminate card and both hints become
                        // visible.
                        sessions.addAll(response.sessions.filter { !it.isCurrent })
                        if (sessions.size > 0) {
                            tvCloseAll.visibility = View.VISIBLE
                            cardOthers.visibility = View.VISIBLE
                            tvCloseDesc.visibility = View.VISIBLE
                            tvCloseOneDesc.visibility = View.VISIBLE
                        } else {
                            dvLine.visibility = View.GONE
                            tvCloseAll.visibility = View.GONE
                            cardOthers.visibility = View.GONE
                            tvCloseDesc.visibility = View.GONE
                            tvCloseOneDesc.visibility = View.GONE
                        }
                        adapter.notifyDataSetChanged()
                    }
                }) { _: Throwable ->
                    progressDialog.dismiss()
                    val msg = getString(nexus.chatui.R.string.request_error_repeat)
                    ViewUtils.showErrorDialog(this, null, msg, true)
                })
        }
    }

    /**
     * With notClickable true the row is the current session: it only reveals cardCurrent, shows no
     * time and gets no click handler. Otherwise it becomes a tappable list row showing when the
     * session was last seen.
     */
    private fun setRowData(row: RowSessionItem, session: Session, notClickable: Boolean) {
        // For example, platform "android" and appVersion "3.1" give the app name followed by
        // "ANDROID 3.1", with the platform uppercased using the device's default locale.
        row.tvVersion.text = String.format("%s %s %s", getText(R.string.app_name), session.platform.uppercase(Locale.getDefault()), session.appVersion)
        row.tvModel.text = if (TextUtils.isEmpty(session.deviceName)) getString(R.string.unknown) else session.deviceName
        var time = ""
        if (notClickable) {
            cardCurrent.visibility = View.VISIBLE
        } else {
            // Falls back to createdAt when lastActive is null. If both are null, the time text
            // stays empty.
            val activeAt = if (session.lastActive != null) session.lastActive else session.createdAt
            if (activeAt != null) {
                time = Dates.getRelativeTimeSpanString(activeAt.toLong()).toString()
            }
            row.setOnClickListener {
                val builder = AlertDialog.Builder(this, Theme.dialogTheme)
                builder.setMessage(R.string.terminate_session)
                builder.setPositiveButton(R.string.ok) { _, _ ->
                    if (AppUtils.isCoreConnected(this)) {
                        removeSession(listOf(session.sessionID))
                    }
                }
                builder.setNegativeButton(R.string.cancel) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
                builder.create().show()
            }
            // Clickability and the ripple background go on rootLyt, while the click listener is
            // set on the row view itself.
            row.rootLyt.isClickable = true
            row.rootLyt.isFocusable = true
            row.rootLyt.setBackgroundResource(ViewUtils.selectableResId(this))
        }
        // Time is written in both branches, so a row with no time shows an empty string.
        row.tvTime.text = time
        row.tvLocation.text = session.ip
    }

    /**
     * Sends one removal request per id without waiting for the previous one. All their callbacks
     * share the counted variable captured below.
     */
    private fun removeSession(sessionIDs: List<String>) {
        progressDialog.show()
        // Counts finished requests; the last one to finish decides between reloading and showing an error.
        var counted = 0
        // For example, with three ids where the second fails and the third finishes last with
        // success, counted reaches 3 in the success callback. getData reloads and no error is
        // shown. If the failing request had finished last, the error dialog would show instead.
        for (id in sessionIDs) {
            bag.add(NCPCore.getInstance().getSession().requestRemoveSession(id)
                .subscribe({
                    counted += 1
                    if (counted == sessionIDs.size) {
                        // getData clears and reloads the list, and its success callback dismisses
                        // the progress dialog that was shown above.
                        getData()
                    }
                }) {
                    counted += 1
                    if (counted == sessionIDs.size) {
                        // Here the progress dialog is dismissed directly, because no reload
                        // follows this path.
                        progressDialog.dismiss()
                        ViewUtils.showErrorDialog(this, getString(R.string.error), getString(R.string.error_remove_session), false)
                    }
                })
        }
    }

    /**
     * Reads the activity's sessions list by reference. Each bound row goes through setRowData with
     * notClickable false, so every list row gets a click handler that removes that session.
     */
    private inner class SessionAdapter(private val sessions: List<Session>) : RecyclerView.Adapter<SessionAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The row is created without layout params, so the RecyclerView's layout manager
            // applies its defaults when adding it.
            val row = RowSessionItem(this@SessionsActivity)
            return ViewHolder(row)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            setRowData(holder.itemView as RowSessionItem, sessions[position], false)
        }

        override fun getItemCount(): Int {
            return sessions.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every pending subscription in bag, so no request callback runs after the
        // activity is destroyed. Unlike dispose, it also leaves bag able to accept new
        // subscriptions.
        bag.clear()
    }
}
