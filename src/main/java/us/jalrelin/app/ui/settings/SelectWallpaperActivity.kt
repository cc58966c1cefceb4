/*
 * Shows a grid of fixed wallpaper thumbnails and lets the user pick one as the chat background.
 * Thumbnails load through Glide from SMALL_URL plus each image's small id. A tap looks for a local
 * "<big id>.jpg" in the images folder. If it is missing and the device is online, the file is
 * downloaded on an IO coroutine, and each status is handled on the main thread. Either way
 * setImage opens a ChatBgDialog preview, whose listener rereads the account's chatBackground
 * preference and rebinds the grid. The list is filled only once both storage permissions are held,
 * so the grid stays empty until then.
 */
package us.jalrelin.app.ui.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.ViewUtils
import nexus.chatui.chatBackground
import nexus.chatui.utils.ChatImageUtils
import nexus.core.NCPCore
import nexus.core.controllers.FileController
import nexus.core.controllers.FileTask
import nexus.core.controllers.getFile
import nexus.core.util.FieldKey

import us.jalrelin.app.Constants
import us.jalrelin.app.R
import us.jalrelin.app.ui.bottomsheets.ChatBgDialog
import us.jalrelin.app.ui.widgets.rows.RowBackgroundItem
import us.jalrelin.app.utils.AppUtils

class SelectWallpaperActivity : BaseActivity() {

    /**
     * Request code shared by both permission checks, so either answer arrives in
     * onRequestPermissionsResult under the same code.
     */
    private val STORAGE_REQ = 992
    /**
     * Thumbnail prefix: BgImage.small is appended as it is, e.g. SMALL_URL + "abc".
     */
    val SMALL_URL = Constants.currentBuildConfig.wallpaperUrl + "?export=view&id="
    /**
     * Download prefix: BgImage.big is appended. The same big id also names the cached file and is
     * matched against selectedUrl.
     */
    val BIG_URL = Constants.currentBuildConfig.wallpaperUrl + "?export=download&id="
    private lateinit var recyclerView: RecyclerView

    private var layoutManager: GridLayoutManager? = null

    /**
     * Filled by init. The adapter reads it by position, so changes must be followed by an adapter
     * notification.
     */
    private val backgrounds = ArrayList<BgImage>()

    /**
     * Pair of remote ids: small is used for the grid thumbnail, big for the full image and for the
     * local file name "<big>.jpg".
     */
    class BgImage(
        var small: String,
        var big: String
    )

    private var adapter: BackgroundsAdapter? = null
    /**
     * The account's chatBackground preference, or null. onBindViewHolder compares it with each
     * tile to decide where the check mark shows.
     */
    private var selectedUrl : String? = null
    /**
     * Kept so onDestroy can cancel the running download. Each downloadBg call overwrites it.
     */
    private var downloadJob: Job? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityTitle(getString(R.string.wallpaper_lib), true)

        val currentAccount = NCPCore.getInstance().currentAccount
        // Null when there is no current account or no stored preference, in which case no tile is
        // checked.
        selectedUrl = currentAccount?.getStringPref(FieldKey.chatBackground, null)


        val rootView = FrameLayout(this)
        rootView.setBackgroundColor(theme.getColor("key_mainBackground"))
        setContentView(rootView, ViewUtils.frameMatchMatch())




        val dp = Theme.dp(5f)
        rootView.setPadding(dp, dp, dp, dp)

        val l = LinearLayout(this)
        l.orientation = LinearLayout.VERTICAL
        rootView.addView(l, ViewUtils.frameMatchWrap())

        recyclerView = RecyclerView(this)
        rootView.addView(recyclerView, ViewUtils.frameMatchMatch())

        // Starts with 3 columns on every device. Only fixLayoutInternal, after a configuration
        // change, switches tablets to 5.
        layoutManager = GridLayoutManager(this, 3)
        recyclerView.layoutManager = layoutManager




        // Permissions: read, then write
        if(AppPermissionUtils.checkReadExternalStorage(this, STORAGE_REQ)
            && AppPermissionUtils.checkWriteExternalStorage(this, STORAGE_REQ)){
            init()
        }

    }

    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        fixLayout()
    }


    /**
     * Defers the span change to the next pre-draw, after the new configuration is applied. The
     * listener removes itself, so it runs once per change.
     */
    private fun fixLayout() {
        val vto = recyclerView.viewTreeObserver
        vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                fixLayoutInternal()
                recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
    }

    private fun fixLayoutInternal() {
        val isTablet = AppUtils.isTablet()
        layoutManager?.spanCount = if(isTablet) 5 else 3

        // Rebinds every tile for the new column count, then scrolls back to the first visible
        // item. For example, item 6 stays in view when switching from 3 to 5 columns.
        adapter?.notifyDataSetChanged()
        val position = layoutManager?.findFirstVisibleItemPosition() ?: 0
        layoutManager?.scrollToPosition(position)
    }


    /**
     * Appends twelve fixed BgImage pairs and attaches the adapter. It is reached from onCreate or
     * onRequestPermissionsResult once both permissions are held.
     */
    private fun init() {
        backgrounds.add(BgImage("1pF8uTbMsYprCqxbrzn-YdRz5Z3Lng6c0","1BZZm6-U8W7paxyqUfbcwEXv6RW05EMt_"))
        backgrounds.add(BgImage("1lVHPhlc-wKIkCCieAc95UfajRR6M-J8c","1jJwmAK26q4h8NsqJu8AVbZhKG7rVEsVi"))
        backgrounds.add(BgImage("1Rsqj5Rk5pFadE8KUeSSJDpQN5NYFnYLj","1kYAhuJ534UtLJONc-PU2Pf8m-KvrDmmE"))
        backgrounds.add(BgImage("1TurcI-PZgEOeygDGLedcY8XSuFg92Cul","1-jX3HVyyNdJDTRTzm09EX0bzFFIFXoef"))
        backgrounds.add(BgImage("1WejHF6siFvMtPwtyGPNNFfVs_bsUyfhL","1OrPJBzKX2d-03aEWepyh5sB-PRIfRPcr"))
        backgrounds.add(BgImage("1zZjgvZnuAQmpKXMmoHc0BpYY_HxQ8fwh","1bzJDivMAWOHlhWyrN23-3sv9kSICpol3"))
        backgrounds.add(BgImage("1pFO-R7o027UGvoQxvU7WCuLLXS79685L","12_L1PO5WWjPpMZJ5JbyI8kTkZesIDK3E"))
        backgrounds.add(BgImage("1PQFOkGcEjypDBxoO_7pVo4V47alTGlts","1DlN2OFffvML-lmVl1Syh_5RV_qDVQy9s"))
        backgrounds.add(BgImage("1QYj94HASkVOUeEp3qBRwT0_7baOEgWmR","1HZ2us-D_zC00G4VM37N1BPA1rjE9l-C-"))
        backgrounds.add(BgImage("1dW3aUJ45MP8xLVtJM4X0OWd0laxlQxzf","1ux4kCfZplMt5kgzS2pzw2ncxN4P6F4oM"))
        backgrounds.add(BgImage("1OluSlDHEiRl6L7rel6USPjsKhqnaHhx8","1petD5la_RhYt_9VQ9rc8G1w4Qkf8t2X5"))
        backgrounds.add(BgImage("1rjSpeDSynCSiqIeJATFdKkgTSd63TG56","1Quw1iaULe7wIV3J0wlusldae8MIWMWpC"))

        adapter = BackgroundsAdapter()
        recyclerView.adapter = adapter
    }


    private inner class BackgroundsAdapter : RecyclerView.Adapter<BackgroundsAdapter.ViewHolder>() {

        /**
         * Clears the pending Glide load on the recycled tile, so a late thumbnail does not appear
         * in a view reused for another position.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            Glide.with(this@SelectWallpaperActivity).clear((holder.itemView as RowBackgroundItem).image)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(RowBackgroundItem(this@SelectWallpaperActivity))
        }

        override fun getItemCount(): Int {
            return backgrounds.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.itemView as RowBackgroundItem
            val bg = backgrounds[position]
            // Thumbnails load as bitmaps, using the tile view's context.
            Glide.with(view.context).asBitmap().load(SMALL_URL + bg.small).into(view.image)

            // Check item
            if (selectedUrl != null) {
                // Case-insensitive substring match, so the preference only has to contain the big
                // id somewhere, as a path ending in "<big>.jpg" would.
                if(selectedUrl!!.contains(bg.big, ignoreCase = true))
                    view.checked.visibility = View.VISIBLE
                else
                    view.checked.visibility = View.GONE
            }else
                view.checked.visibility = View.GONE

            // Each tap resolves the same cache path that downloadBg writes to.
            view.setOnClickListener{

                // Check if background is downloaded
                val img = getFile(NCPCore.getInstance()).getFile(FileController.FileType.IMAGES, "${bg.big}.jpg")

                // A cached file opens the preview at once. An uncached file while offline makes
                // the tap do nothing, with no message.
                if(img.exists()){
                    setImage(img.absolutePath, SMALL_URL + bg.small)
                }else{
                    if(ViewUtils.isOnline(this@SelectWallpaperActivity)){
                        downloadBg(bg)
                    }
                }


            }

        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }


    /**
     * Dismisses any open dialog first, so only one preview shows, then previews the local file
     * together with its thumbnail URL. The listener refreshes selectedUrl and rebinds all tiles so
     * the check mark moves.
     */
    fun setImage(url: String, smallUrl: String) {
        if (dialog != null)
            dialog?.dismiss()

        dialog = ChatBgDialog
            .getInstance(this)
            .setListener {
                val currentAccount = NCPCore.getInstance().currentAccount
                selectedUrl = currentAccount?.getStringPref(FieldKey.chatBackground, null)


                adapter?.notifyDataSetChanged()
            }
            .preview(url, smallUrl)

    }

    /**
     * Runs every time the screen leaves the foreground, not only when it finishes, and before the
     * superclass's onStop.
     */
    override fun onStop() {
        ChatImageUtils.loadWallpaper(true)
        super.onStop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Checks the current permission state instead of grantResults, so init runs only when both
        // are held. Once read is held, write is asked for in turn, unless this is its own answer.
        val writeAnswered = Manifest.permission.WRITE_EXTERNAL_STORAGE in permissions
        if(AppPermissionUtils.hasReadExternalStorage(this)
            && (if (writeAnswered) AppPermissionUtils.hasWriteExternalStorage(this)
                else AppPermissionUtils.checkWriteExternalStorage(this, STORAGE_REQ))){
            init()
        }
    }



    private fun downloadBg(bgImage: BgImage) {
        // Not cancelable, so the user cannot dismiss it. It closes only on CANCELLED, ERROR,
        // SUCCESS with a path, or in onDestroy.
        progressDialog.setCancelable(false)
        progressDialog.show()

        downloadJob = CoroutineScope(Dispatchers.IO).launch {
            // Same path the tap handler checks, so a finished download counts as cached on later
            // taps.
            val local = getFile(NCPCore.getInstance()).getFile(FileController.FileType.IMAGES, "${bgImage.big}.jpg")
            // The flow of task statuses is collected on the IO coroutine. Each emitted status is
            // handled below.
            getFile(NCPCore.getInstance())
                .addDownloadTask(
                    "$BIG_URL${bgImage.big}",
                    local.absolutePath,
                    true
                )
                .collect{
                    // Switches to the main thread for each status, because dialogs, toasts and the
                    // preview touch views.
                    withContext(Dispatchers.Main) {
                        when (it.status.state) {
                            FileTask.State.CANCELLED -> {
                                dismissProgressDialog()
                                AppUtils.toast(
                                    this@SelectWallpaperActivity,
                                    R.string.network_error
                                )
                            }
                            FileTask.State.SUCCESS -> {
                                val savePath = it.status.result
                                // Only a non-null result path opens the preview and closes the
                                // progress dialog.
                                if(savePath != null) {
                                    setImage(savePath, "$SMALL_URL${bgImage.small}")
                                    dismissProgressDialog()
                                }
                            }
                            // Handled the same way as CANCELLED: close the progress dialog and
                            // show a network error toast.
                            FileTask.State.ERROR -> {
                                dismissProgressDialog()
                                AppUtils.toast(
                                    this@SelectWallpaperActivity,
                                    R.string.network_error
                                )
                            }
                            else -> {}
                        }
                    }

                }
        }

    }

    override fun onDestroy() {
        // Stops a download still running, so it opens no preview on the closed screen, and closes
        // the progress dialog so its window is not left attached to a destroyed activity.
        downloadJob?.cancel()
        dismissProgressDialog()
        super.onDestroy()
    }

    /**
     * The isShowing guard lets the status handlers and onDestroy all call this without dismissing
     * twice.
     */
    fun dismissProgressDialog(){
        if(progressDialog.isShowing)
            progressDialog.dismiss()
    }

    companion object {

        /**
         * Starts the screen from the given activity and returns nothing.
         */
        @JvmStatic
        fun getInstance(activity: Activity) {
            val i = Intent(activity, SelectWallpaperActivity::class.java)
            activity.startActivity(i)
        }
    }
}
