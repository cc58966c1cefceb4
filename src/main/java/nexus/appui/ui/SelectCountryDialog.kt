/*
 * Shows a bottom sheet listing countries with a search box and reports the tapped country through
 * a listener. The full list is loaded once, when the object is built. Each showCountries call
 * builds a fresh sheet, stores the listener and installs an adapter over that list. Typing in the
 * search field calls search, which filters the stored list and replaces the adapter. Tapping a row
 * dismisses the sheet and then notifies the listener.
 */
package nexus.appui.ui

import android.app.Activity
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.utils.Country
import nexus.appui.utils.ViewUtils

class SelectCountryDialog(private val activity: Activity) {

    companion object {
        @JvmStatic
        fun getInstance(activity: Activity): SelectCountryDialog {
            return SelectCountryDialog(activity)
        }
    }

    interface CountryListener {
        fun countrySelected(country: Country)
    }

    /**
     * This is set only inside showCountries, so search and refreshAdapter must not run before it;
     * the text watcher that calls search is also attached there.
     */
    private lateinit var countryRv: RecyclerView
    private val allCountries: List<Country>
    /**
     * Replaced on each showCountries call; it may be null, in which case a tap only dismisses the
     * sheet.
     */
    private var listener: CountryListener? = null
    /**
     * Recreated by every showCountries call; the close button and row clicks dismiss whichever
     * sheet is current.
     */
    private var bottomDialog: BottomSheetDialog? = null

    init {
        allCountries = ViewUtils.getAllCountries(activity)
    }

    fun showCountries(listener: CountryListener?) {
        this.listener = listener
        val p = Theme.dp(10f)
        bottomDialog = BottomSheetDialog(activity, R.style.SheetDialog)
        val layout = LinearLayout(activity)
        layout.background = ViewUtils.getRect(
            Theme.getColor("key_blockView"),
            Theme.dp(15f), Theme.dp(15f), 0, 0
        )
        layout.orientation = LinearLayout.VERTICAL

        val frameTitle = FrameLayout(activity)
        layout.addView(
            frameTitle,
            ViewUtils.linearMatchWrap()
        )
        val tvTittle = TextView(activity)
        frameTitle.addView(
            tvTittle,
            ViewUtils.frameMatchWrap()
        )
        tvTittle.setTypeface(Theme.font_2, Typeface.BOLD)
        tvTittle.gravity = Gravity.CENTER
        tvTittle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        tvTittle.setTextColor(Theme.getColor("key_primaryColor"))
        tvTittle.setPadding(p, p, p, p)
        tvTittle.setText(R.string.select_country)

        val closeImg = ImageView(activity)
        val cLp = ViewUtils.frameParams(35, 35, Gravity.END or Gravity.CENTER_VERTICAL)
        cLp.setMargins(0, p, Theme.dp(10f), Theme.dp(20f))
        frameTitle.addView(closeImg, cLp)
        closeImg.setColorFilter(Theme.getColor("key_primaryColor"))
        closeImg.setPadding(Theme.dp(6f), 0, Theme.dp(6f), 0)
        closeImg.isClickable = true
        closeImg.setImageResource(R.drawable.ic_close)
        closeImg.setBackgroundResource(ViewUtils.selectableBorderlessId(activity))
        closeImg.setOnClickListener { bottomDialog?.dismiss() }
        val searchEdt = EditText(activity)
        searchEdt.setHint(R.string.search)
        searchEdt.setPadding(Theme.dp(10f), 0, Theme.dp(10f), 0)
        searchEdt.isSingleLine = true
        searchEdt.setHintTextColor(Theme.getColor("key_greyColor"))
        searchEdt.setTextColor(Theme.getColor("key_rowTextBlack"))
        // Caps the query at 20 characters, which also bounds the work search does per keystroke.
        searchEdt.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
        searchEdt.background = ViewUtils.getRect(
            Theme.getColor("key_dividerGrey"),
            Theme.dp(15f)
        )
        val edtLp = ViewUtils.linearParams(
            MATCH_PARENT, Theme.dp(38f),
            0F
        )
        edtLp.setMargins(Theme.dp(20f), 0, Theme.dp(20f), p)
        layout.addView(searchEdt, edtLp)
        searchEdt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            // Filtering runs on every change, including deletions, so clearing the field restores
            // the full list.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                search(charSequence.toString())
            }
            override fun afterTextChanged(editable: Editable) {}
        })
        val frameContent = FrameLayout(activity)
        layout.addView(
            frameContent,
            ViewUtils.linearParams(
                MATCH_PARENT, MATCH_PARENT, 0F
            )
        )
        countryRv = RecyclerView(activity)
        frameContent.addView(countryRv, ViewUtils.frameMatchMatch())
        countryRv.setLayoutManager(LinearLayoutManager(activity))
        countryRv
            .addItemDecoration(SpaceItemDecoration(0))
        // Shows the full list before any query is typed.
        refreshAdapter(allCountries)

        val progressBar = ProgressBar(activity)
        frameContent.addView(
            progressBar,
            ViewUtils.frameWrapWrap(Gravity.CENTER)
        )
        progressBar.visibility = View.GONE

        // The content is sized to the full display height and the sheet is forced to the expanded
        // state, so it opens fully expanded rather than partly shown.
        bottomDialog?.setContentView(
            layout, ViewUtils.frameNoDp(
                MATCH_PARENT,
                ViewUtils.displaySize(activity).y, 0
            )
        )
        val behavior = bottomDialog?.getBehavior()
        if (behavior != null) behavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomDialog?.show()
        // Applied after show so the keyboard stays hidden until the user taps the search field.
        bottomDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        bottomDialog?.window?.setNavigationBarColor(Theme.getColor("key_mainBackground"))
    }

    /**
     * A country matches when its name contains the query, ignoring case, or when its number code
     * contains the query prefixed with '+'. For example, the query "44" becomes "+44" and matches
     * a code "+44" but not "+144", so digit queries match from the start of the code. A blank or
     * whitespace-only query shows every country; the untrimmed text is used for matching.
     */
    private fun search(s: String) {
        if (s.trim().isNotEmpty()) {
            val selectedCountriesList = ArrayList<Country>()
            for (country_item in allCountries) {
                if (country_item.name.lowercase(Locale.ROOT)
                        .contains(s.lowercase(Locale.ROOT))
                    || country_item.numberCode.contains(
                        String.format("+%s", s.lowercase(Locale.getDefault()))
                    )
                ) selectedCountriesList.add(country_item)
            }
            refreshAdapter(selectedCountriesList)
        } else refreshAdapter(allCountries)
    }

    private fun refreshAdapter(list: List<Country>) {
        // A new adapter is installed on each call rather than updating the old one, so each
        // keystroke rebinds the visible rows from scratch.
        countryRv.setAdapter(CountryAdapter(list))
    }

    /**
     * Holds the list it was given; search always passes either a freshly built list or
     * allCountries.
     */
    private inner class CountryAdapter(val countries: List<Country>
        ) :
        RecyclerView.Adapter<CountryAdapter.CountryHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryHolder {
            val view: View = RowCountry(parent.context)
            return CountryHolder(view)
        }

        override fun onBindViewHolder(
            holder: CountryHolder, position: Int) {
            val country = countries[position]
            val rowCountryItem = holder.itemView as RowCountry
            // Padding, code color and arrow visibility are set on every bind, overriding
            // RowCountry's defaults of 10dp padding, a green code and a visible arrow.
            rowCountryItem.setPadding(
                Theme.dp(20f),
                Theme.dp(10f),
                Theme.dp(20f),
                Theme.dp(10f))
            rowCountryItem.codeTv.setTextColor(Theme.getColor("key_rowTextBlack"))
            rowCountryItem.arr.visibility = View.GONE
            rowCountryItem.setCountry(country)
            // Captures this position's country. Because the sheet is dismissed first, the listener
            // runs after the sheet is asked to close.
            holder.itemView.setOnClickListener {
                bottomDialog?.dismiss()
                listener?.countrySelected(
                    country
                )
            }
        }

        override fun getItemCount(): Int {
            return countries.size
        }

        inner class CountryHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    }
}
