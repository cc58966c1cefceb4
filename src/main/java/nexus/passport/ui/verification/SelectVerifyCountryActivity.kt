/*
 * Lets the user pick a country for document verification from a list loaded through the passport
 * kit, and hands the choice back through a lambda held in the companion object. A launcher calls
 * getInstance, which stores the lambda and then starts the screen. onCreate builds the views and
 * starts the load. A tapped row reports its country and the back handler reports null, and either
 * path then finishes the screen. onDestroy disposes the pending load and resets the lambda.
 */
package nexus.passport.ui.verification

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.passport.getPassportKit
import nexus.passport.methods.DocumentGetCountries
import nexus.passport.ui.rows.RowVerifyCountry
import nexus.passport.utils.Utils

class SelectVerifyCountryActivity : BaseActivity() {

    /**
     * Holds the country request subscription so onDestroy can dispose it if the screen closes
     * before the response arrives.
     */
    private val bag: CompositeDisposable = CompositeDisposable()

    private lateinit var rv: RecyclerView
    private lateinit var progress: ProgressBar

    /**
     * The lambda lives here rather than in the Intent, so every instance shares it and the most
     * recent getInstance call wins.
     */
    companion object {
        private val TAG = SelectVerifyCountryActivity::class.java.simpleName

        // Receives the picked country, or null when the screen is left with back
        private var callBack: (country: DocumentGetCountries.Country?) -> Unit = {}

        @JvmStatic
        fun getInstance(
            context: Activity,
            callBack: (country: DocumentGetCountries.Country?) -> Unit
        ) {

            val intent = Intent(context, SelectVerifyCountryActivity::class.java)
            // The lambda is stored before the start so the new screen's back handler and rows call
            // this caller's lambda.
            SelectVerifyCountryActivity.callBack = callBack
            context.startActivity(intent)
        }

        @JvmStatic
        fun getInstance(
            context: Fragment,
            callBack: (country: DocumentGetCountries.Country?) -> Unit
        ) {
            // The Intent is built from the fragment's context, but the screen is started through
            // the fragment itself.
            val intent = Intent(context.context, SelectVerifyCountryActivity::class.java)
            SelectVerifyCountryActivity.callBack = callBack
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityTitle(getString(nexus.appui.R.string.select_country), true)
        // A FrameLayout root lets the progress bar, added after the list, sit centered on top of
        // it.
        val linearLayout = FrameLayout(this).apply {
            layoutParams = ViewUtils.frameMatchMatch()
            setBackgroundColor(theme.getColor("key_mainBackground"))
            setPadding(0, Theme.dp(10f), 0, 0)
        }
        setContentView(linearLayout)

        rv = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@SelectVerifyCountryActivity)
        }
        linearLayout.addView(rv, ViewUtils.frameMatchMatch())

        progress = ProgressBar(this@SelectVerifyCountryActivity)
        linearLayout.addView(progress, ViewUtils.frameWrapWrap(Gravity.CENTER))

        // Registered with this activity as lifecycle owner, and enabled from the start, so back is
        // handled here: it reports null before finishing instead of only closing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                callBack.invoke(null)
                finish()
            }
        })

        getCountries()
    }

    private fun getCountries() {
        // When the core is offline, Utils shows a toast and nothing loads, leaving an empty list
        // with no spinner and no retry.
        if (Utils.isCoreConnected(this)) {
            progress.visibility = View.VISIBLE
            bag.add(getPassportKit(NCPCore.getInstance()).controller.getDocumentCountries()
                .subscribe({ response ->
                    progress.visibility = View.GONE
                    // The adapter is made only on success, with countries ordered by name;
                    // sortedBy is stable, so equal names keep their response order.
                    rv.adapter = CountryAdapter(response.countries.sortedBy {
                        it.name
                    })
                }, {
                    progress.visibility = View.GONE
                })
            )
        }
    }


    private inner class CountryAdapter(
        val countries: List<DocumentGetCountries.Country>
    ) : RecyclerView.Adapter<CountryAdapter.CountryHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryHolder {
            return CountryHolder(RowVerifyCountry(parent.context))
        }

        override fun onBindViewHolder(holder: CountryHolder, position: Int) {
            val country = countries[position]
            (holder.itemView as RowVerifyCountry).apply {
                // Layout params are set again on each bind, giving 20dp side margins and 10dp top
                // and bottom margins.
                layoutParams = ViewUtils.linearMatchWrap().apply {
                    setMargins(Theme.dp(20f), Theme.dp(10f), Theme.dp(20f), Theme.dp(10f))
                }
                setCountry(country)
                // The listener is replaced on each bind, so a recycled row reports the country now
                // bound to it rather than an earlier one.
                holder.itemView.setOnClickListener {
                    callBack.invoke(country)
                    finish()
                }
            }
        }

        override fun getItemCount(): Int {
            return countries.size
        }

        inner class CountryHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    override fun onDestroy() {
        bag.clear()
        // The lambda is reset only when the screen is really closing; after a configuration change
        // the recreated activity still needs the same lambda.
        if (isFinishing) callBack = {}
        super.onDestroy()
    }
}
