/*
 * Builds a notifications screen entirely in code: a vertical layout holding a toolbar whose back
 * button pops the fragment back stack, above a RecyclerView. The list is filled with locally built
 * PlanNotify entries, and NotifyAdapter hands each one to a RowPlanNotify row to display.
 * Instances come from getInstance and the enter transition is set in onCreate. The views, rv and
 * adapter exist only once onCreateView has run.
 */
package nexus.billing.ui.plan

import android.animation.LayoutTransition
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionInflater

import com.google.android.material.appbar.MaterialToolbar

import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.ui.rows.RowPlanNotify

class PlanNotifyFragment : BaseFragment() {
    companion object {
        const val TAG = "PlanNotifyFragment"

        /**
         * Sets the base tag to TAG and attaches an empty arguments bundle before the fragment is
         * returned.
         */
        fun getInstance(): PlanNotifyFragment {
            return PlanNotifyFragment().apply {
                setBaseTag(TAG)
                this.arguments = Bundle()
            }
        }
    }

    /**
     * Both are lateinit and assigned only in onCreateView, so reading either one before that
     * throws.
     */
    private lateinit var rv: RecyclerView
    private lateinit var adapter: NotifyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")

        val inflater = TransitionInflater.from(requireContext())
        enterTransition = inflater.inflateTransition(R.transition.slide_right)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val ctx = requireContext()

        val ret = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Colors are looked up from the theme by string key rather than from resources.
            setBackgroundColor(theme.getColor("key_whiteBackground"))
            // LayoutTransition animates child views as they are added to or removed from this
            // container.
            layoutTransition = LayoutTransition()
            layoutParams = ViewUtils.frameMatchMatch()
        }

        toolbar = MaterialToolbar(ctx).apply {
            ret.addView(this, ViewUtils.frameMatchWrap())
            setBackgroundColor(theme.getColor("key_actionBar"))
            setTitleTextColor(theme.getColor("key_actionBarText"))
            setTitleTextAppearance(ctx, nexus.appui.R.style.BigTitleToolbar)
        }
        setTitle(R.string.notifications)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        toolbar.navigationIcon?.setColorFilter(
            theme.getColor("key_actionBarText"),
            PorterDuff.Mode.SRC_IN
        )
        toolbar.setNavigationOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }

        // The range 1 until 11 runs ten times, so the list always holds ten identical copies of
        // the same sample notification.
        val notifies = arrayListOf<PlanNotify>()
        for (i in 1 until 11) {
            PlanNotify(
                "Tamos",
                "Уникальное предложение: мегабайты в подарок за входящие звонки с других мобильных операторов!\n1 минута – 10 мегабайт. Абонентская плата – 2 сомони в месяц.",
                R.drawable.ic_tamos
            ).also {
                notifies.add(it)
            }
        }

        rv = RecyclerView(ctx)
        // Added after the toolbar, so the list sits below it in the vertical layout.
        ret.addView(rv, ViewUtils.linearMatchWrap())

        rv.layoutManager = LinearLayoutManager(ctx)
        adapter = NotifyAdapter(notifies)
        rv.adapter = adapter


        return ret
    }

    class NotifyAdapter(val notifyList: List<PlanNotify>) :
        RecyclerView.Adapter<NotifyAdapter.NotifyHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotifyHolder {
            val ctx = parent.context
            val view = RowPlanNotify(ctx)
            return NotifyHolder(view)
        }

        override fun onBindViewHolder(holder: NotifyHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates RowPlanNotify views.
            notifyList[position].also {
                holder.itemView.let { itemView ->
                    (itemView as RowPlanNotify).showNotify(it)
                }
            }
        }

        override fun getItemCount(): Int {
            return notifyList.size
        }

        inner class NotifyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    }

    /**
     * Plain holder for one notification: a title, body text and a drawable resource id for its
     * image.
     */
    class PlanNotify(
        val name: String,
        val text: String,
        val img: Int
    )
}
