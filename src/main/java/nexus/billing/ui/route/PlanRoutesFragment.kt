package nexus.billing.ui.route

import android.graphics.PorterDuff
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import com.google.android.material.appbar.MaterialToolbar

import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.methods.common.Route
import nexus.billing.models.DescriptionObject
import nexus.billing.ui.rows.RowRoute
import nexus.core.util.Currency

/**
 * The price list of a service's routes. Routes without their own currency are priced in the
 * service's currency; a route whose prefix is a country's dialing code shows that country's flag.
 */
class PlanRoutesFragment : BaseFragment() {

    private var routes: Array<Route> = emptyArray()
    private var currency: Currency? = null
    private var desc: DescriptionObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.slide_right)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx).apply {
            fitsSystemWindows = true
            isClickable = true
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(theme.getColor("key_whiteBackground"))
        }

        toolbar = MaterialToolbar(ctx).apply {
            root.addView(this, ViewUtils.linearMatchWrap())
            setBackgroundColor(theme.getColor("key_actionBar"))
            setTitleTextColor(theme.getColor("key_actionBarText"))
            setTitleTextAppearance(context, nexus.appui.R.style.BigTitleToolbar)
            elevation = Theme.dp(5f).toFloat()
            setNavigationIcon(R.drawable.ic_arrow_back)
            navigationIcon?.setColorFilter(theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
            setNavigationOnClickListener { requireActivity().supportFragmentManager.popBackStack() }
        }
        setTitle(desc?.title ?: getString(R.string.routes))

        val scroll = ScrollView(ctx)
        root.addView(scroll, ViewUtils.linearMatchMatch())
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list, ViewUtils.frameMatchWrap())

        val countries = ViewUtils.getAllCountries(ctx)
        for (route in routes) {
            val country = route.prefix?.let { prefix -> countries.firstOrNull { it.numberCode == prefix.toString() } }
            RowRoute(ctx).apply {
                list.addView(this)
                showData(route.copy(currency = route.currency ?: currency), country != null, country)
            }
        }
        return root
    }

    companion object {
        const val TAG = "PlanRoutesFragment"

        fun getInstance(routes: Array<Route>, currency: Currency?, desc: DescriptionObject?) =
            PlanRoutesFragment().apply {
                setBaseTag(TAG)
                this.routes = routes
                this.currency = currency
                this.desc = desc
                arguments = Bundle()
            }
    }
}
