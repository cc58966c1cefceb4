/*
 * Shows one service's assets as a rounded card with a list of clickable RowAsset rows and a "not
 * found" text under it. showData builds an AssetsAdapter from the service's assets and starts
 * loading the service icon through the billing kit controller on the IO dispatcher. Each item that
 * the load emits sets iconLoaded on the main thread and rebinds every row, so that each row then
 * loads the icon into its own ImageView. Detaching cancels the load, and reattaching restarts it
 * for the remembered file id. A tapped row is passed to the listener.
 */
package nexus.billing.ui.rows

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import nexus.appui.Theme
import nexus.appui.recycler.SpaceItemDecoration
import nexus.appui.utils.ViewUtils
import nexus.billing.R
import nexus.billing.getBillingKit
import nexus.billing.methods.assets.Asset
import nexus.billing.methods.service.Service
import nexus.billing.models.DescriptionObject
import nexus.billing.ui.loadImage
import nexus.core.NCPCore
import nexus.core.util.Logger

internal class AssetsView(var ctx: Context) : LinearLayout(ctx){

    interface AssetsListener {
        fun assetSelected(asset: Asset)
    }

    /**
     * Wraps a fixed array of assets. The service pair is kept so that each bound row can take the
     * service icon once iconLoaded is true.
     */
    private inner class AssetsAdapter(
        val assets: Array<Asset>,
        val service: Pair<Service, DescriptionObject?>
    ) : RecyclerView.Adapter<AssetsAdapter.AssetHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AssetHolder {
            return AssetHolder(RowAsset(parent.context))
        }

        override fun onBindViewHolder(holder: AssetHolder, position: Int) {
            val asset = assets[position]
            val item = holder.itemView as RowAsset
            // Rows bound before the first emission keep RowAsset's default drawable;
            // notifyDataSetChanged in loadServiceIcon binds them again later.
            if (iconLoaded)
                service.second?.icon?.let { loadImage(it, item.icon) }
            item.showAsset(asset)
            // The listener is read when the tap happens, so it can be set after showData; while it
            // is null, taps are ignored.
            holder.itemView.setOnClickListener { listener?.assetSelected(asset) }
        }

        override fun getItemCount(): Int {
            return assets.size
        }

        inner class AssetHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    val rv: RecyclerView
    val emptyTv: TextView
    private var adapter: AssetsAdapter? = null
    var listener: AssetsListener? = null

    /**
     * Set only after the icon flow has emitted, and showData never clears it.
     */
    private var iconLoaded: Boolean = false

    private var iconJob: Job? = null
    /**
     * Kept so that onAttachedToWindow can restart a load that a detach cancelled.
     */
    private var iconFileId: String? = null

    init {
        orientation = VERTICAL
        background = ViewUtils.getRect(Theme.getColor("key_blockView"), Theme.dp(10f))
        rv = RecyclerView(ctx)
        rv.layoutManager = LinearLayoutManager(ctx)
        rv.addItemDecoration(SpaceItemDecoration(0))
        addView(rv, ViewUtils.linearMatchWrap())

        emptyTv = TextView(ctx)
        emptyTv.setTextColor(Theme.getColor("key_greyColor"))
        emptyTv.textSize = 16f
        emptyTv.gravity = Gravity.CENTER
        emptyTv.setTypeface(Theme.font_2, Typeface.BOLD)
        emptyTv.setPadding(0, Theme.dp(20f), 0, Theme.dp(20f))
        emptyTv.setText(R.string.numbers_not_found)
        addView(emptyTv, ViewUtils.linearMatchMatch())
    }

    fun showData(service: Pair<Service, DescriptionObject?>) {
        // A null assets array leaves the previous adapter and the empty text as they are. An empty
        // array installs an empty adapter and leaves emptyTv visible.
        service.first.assets?.let { array ->
            if (array.isNotEmpty())
                emptyTv.visibility = View.GONE
            adapter = AssetsAdapter(array, service)
            rv.adapter = adapter
        }
        iconJob?.cancel()
        // Cleared first, so a service without an icon is not reloaded from a stale id when the
        // view is reattached.
        iconFileId = null
        service.second?.icon?.let {
            loadServiceIcon(it)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val fileId = iconFileId
        // Restarts only when a job exists and was cancelled, as onDetachedFromWindow does. A job
        // that finished normally is not cancelled, so it is not reloaded.
        if (fileId != null && iconJob?.isCancelled == true)
            loadServiceIcon(fileId)
    }

    override fun onDetachedFromWindow() {
        iconJob?.cancel()
        super.onDetachedFromWindow()
    }

    private fun loadServiceIcon(fileId: String) {
        iconFileId = fileId
        iconJob?.cancel()
        // Each call creates a new scope, so iconJob is the only handle used to cancel the work.
        iconJob = CoroutineScope(Dispatchers.IO).launch {
            val kit = NCPCore.getInstance().getBillingKit()
            val controller = kit.controller
            // An error in the flow is logged and ends collection, and iconLoaded stays unchanged.
            controller.loadImage(fileId, true)
                .catch { Logger.log("Utils:loadServiceIcon", it.toString()) }
                .collect {
                    // Rebind rows so they show the downloaded service icon
                    withContext(Dispatchers.Main) {
                        iconLoaded = true
                        adapter?.notifyDataSetChanged()
                    }
                }
        }
    }
}
