/*
 * Lets the user browse device gallery albums and pick photos or videos, then returns the chosen
 * file paths to the caller as the activity result. Albums are requested from ChatImageUtils under
 * thisGuid and arrive through the PhotoAlbumsLoaded notification, which is observed only between
 * onStart and onStop. One RecyclerView shows either the album grid or the photos of selectedAlbum,
 * and selectedAlbum alone decides the item count, view type and span count. In multi-select mode,
 * picks build up in selectedPhotos and are sent from the done menu item; in single mode, tapping a
 * photo sends it at once, and sendResult always finishes the activity.
 */
package nexus.chatui.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions

import nexus.appui.ui.BaseActivity
import nexus.appui.ui.BaseFragment
import nexus.appui.ui.RadialProgressView
import nexus.appui.utils.AppNotificationCenter
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatImageUtils.AlbumEntry
import nexus.chatui.utils.ChatImageUtils.PhotoEntry
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.GlideApp
import nexus.chatui.widgets.rows.RowItemAlbum
import nexus.chatui.widgets.rows.RowItemImage
import nexus.core.NCPCore

class PhotosActivity : BaseActivity() {

    /**
     * Span count for the album grid, while photoColunmCount is the span for the photo grid;
     * fixLayoutInternal overwrites both from the tablet flag and the display rotation.
     */
    private var columnsCount: Int = 2
    private var photoColunmCount: Int = 3
    private lateinit var radialProgressView: RadialProgressView
    /**
     * Marks an album request in flight so onStart does not send a second one; it is cleared when
     * the notification arrives or the activity stops.
     */
    private var loading: Boolean = false
    /**
     * Keyed by imageId, so a photo can be stored only once; each stored entry carries the
     * selectedTime used to order the result.
     */
    private val selectedPhotos = HashMap<Int, PhotoEntry>()
    /**
     * Null means the album list is shown; non-null means the photos of this album are shown.
     */
    private var selectedAlbum : AlbumEntry? = null

    private lateinit var recyclerView: RecyclerView
    private var layoutManager: GridLayoutManager? = null

    private lateinit var listAdapter: PhotoRecyclerViewAdapter
    /**
     * Stays null until the first matching notification arrives; the adapter then reports zero
     * items.
     */
    private var albumsSorted: ArrayList<AlbumEntry>? = null

    private var selectType : Int = 0
    private var multiSelect : Boolean = true
    /**
     * Tag passed with the load request and checked on the notification, so album results tagged
     * with any other value are ignored.
     */
    private val thisGuid : Int = 1

    companion object {
        const val SELECT_ALL : Int = 0
        const val SELECT_VIDEO : Int = 1
        const val SELECT_PHOTO : Int = 2

        //Extras
        const val SELECT_TYPE : String = "SELECT_TYPE"
        const val MULTI_SELECT : String = "MULTI_SELECT"
        const val RETRUN_EXTRA_NAME : String = "RETRUN_EXTRA_NAME"
        private const val MENU_DONE = 101

        /**
         * Starts the picker for a result; the caller receives the RETRUN_EXTRA_NAME string list
         * under requestCode.
         */
        fun getInstance(activity: Activity, selectType: Int, multiSelect : Boolean, requestCode : Int) {
            val intent = Intent(activity, PhotosActivity::class.java)
            intent.putExtra(SELECT_TYPE, selectType)
            intent.putExtra(MULTI_SELECT, multiSelect)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Same launch, but startActivityForResult is called on the fragment so the result goes
         * back to it.
         */
        fun getInstance(fragment: BaseFragment, selectType: Int, multiSelect : Boolean, requestCode : Int) {
            val intent = Intent(fragment.activity, PhotosActivity::class.java)
            intent.putExtra(SELECT_TYPE, selectType)
            intent.putExtra(MULTI_SELECT, multiSelect)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is built in code: a vertical column with the toolbar on top and a frame below
        // that holds the list, with the progress spinner centred over it.
        val retFrame = LinearLayout(this)
        retFrame.orientation = LinearLayout.VERTICAL
        setContentView(retFrame, ViewUtils.linearMatchMatch())

        var toolBar : Toolbar = Toolbar(this)
        retFrame.addView(toolBar)
        toolBar.popupTheme = nexus.appui.R.style.AppTheme_PopupOverlay
        toolBar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolBar.setTitleTextColor(theme.getColor("key_actionBarText"))
        toolBar.setSubtitleTextColor(theme.getColor("key_actionBarText"))
        setSupportActionBar(toolBar)
        supportActionBar?.let { it.elevation = 10f }

        val frameLayout = FrameLayout(this)
        frameLayout.setBackgroundColor(theme.getColor("key_mainBackground"))
        retFrame.addView(frameLayout, ViewUtils.frameMatchMatch())

        recyclerView = RecyclerView(this)
        frameLayout.addView(recyclerView, ViewUtils.frameMatchMatch())

        recyclerView.clipToPadding = false
        recyclerView.isHorizontalScrollBarEnabled = false
        recyclerView.isVerticalScrollBarEnabled = false
        // Starts with the portrait phone span of 2; onResume runs fixLayout, which corrects it for
        // the real rotation.
        layoutManager = GridLayoutManager(this, columnsCount)
        recyclerView.layoutManager = layoutManager
        recyclerView.isDrawingCacheEnabled = false
        recyclerView.isScrollbarFadingEnabled = true
        recyclerView.setHasFixedSize(true)
        listAdapter = PhotoRecyclerViewAdapter()
        recyclerView.adapter = listAdapter

        radialProgressView = RadialProgressView(this)
        frameLayout.addView(radialProgressView, ViewUtils.frameWrapWrap(Gravity.CENTER))
        radialProgressView.visibility = View.VISIBLE

        setActivityTitle(getString(R.string.gallery), true)

        // Missing extras fall back to SELECT_ALL and multi-select on.
        intent?.let {
            selectType = intent.getIntExtra(SELECT_TYPE, SELECT_ALL)
            multiSelect = intent.getBooleanExtra(MULTI_SELECT, true)
        }

        // Setting loading before the request stops the onStart that follows onCreate from
        // requesting the albums a second time.
        loading = true
        ChatImageUtils.loadGalleryPhotosAlbums(thisGuid)
    }

    override fun onStart() {
        super.onStart()
        // A notification sent while the activity is stopped is never seen, so a load is started
        // again here if no albums have arrived and none is marked as pending.
        AppNotificationCenter.getInstance().addObserver(this, AppNotificationCenter.PhotoAlbumsLoaded)
        if (!loading && albumsSorted == null) {
            loading = true
            ChatImageUtils.loadGalleryPhotosAlbums(thisGuid)
        }
    }

    override fun onStop() {
        super.onStop()
        AppNotificationCenter.getInstance().removeObserver(this, AppNotificationCenter.PhotoAlbumsLoaded)
        // Clearing the flag lets the next onStart request again if the earlier result was missed.
        loading = false
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every row so check marks and thumbnails match the current state, then recomputes
        // the columns.
        listAdapter.notifyDataSetChanged()
        fixLayout()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        fixLayout()
    }

    /**
     * Defers the column change to the next pre-draw pass and then removes the listener, so it runs
     * only once per call; it returns early if onCreate has not yet created the list.
     */
    private fun fixLayout() {
        if(!this::recyclerView.isInitialized) return

        val obs = recyclerView.viewTreeObserver
        obs.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                fixLayoutInternal()
                recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
    }

    /**
     * A phone at ROTATION_0 or ROTATION_180 gets 2 album columns and 3 photo columns; at
     * ROTATION_90 or ROTATION_270 it gets 4 and 5; a tablet always gets 4 and 5.
     */
    private fun fixLayoutInternal() {
        val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val rotation = display.rotation
        if (ChatUiUtils.isTablet) {
            columnsCount = 4
            photoColunmCount = 5
        } else {
            when (rotation) {
                Surface.ROTATION_90, Surface.ROTATION_270 -> {
                    columnsCount = 4
                    photoColunmCount = 5
                }
                else -> {
                    columnsCount = 2
                    photoColunmCount = 3
                }
            }
        }

        // Only the span for the current mode is applied; the other value waits until the mode
        // switches.
        if(selectedAlbum != null) {
            layoutManager?.spanCount = photoColunmCount
        } else {
            layoutManager?.spanCount = columnsCount
        }

        listAdapter.notifyDataSetChanged()

        // Scrolling back to the first visible item keeps roughly the same place after the span
        // change; if there is no layout manager, the index falls back to 0.
        val index = layoutManager?.findFirstVisibleItemPosition() ?: 0
        layoutManager?.scrollToPosition(index)
    }

    override fun onCreateOptionsMenu(menu: Menu ):Boolean {
        val doneItemDrawable = ContextCompat.getDrawable(this, R.drawable.ic_done_black_24dp)
        doneItemDrawable?.setColorFilter(theme.getColor("key_actionBarText"), PorterDuff.Mode.SRC_IN)
        // The menu is rebuilt on every invalidateOptionsMenu call, so the item's visibility
        // follows the current selection count.
        val doneItem = menu.add(Menu.NONE, MENU_DONE, Menu.NONE, getString(R.string.send)).setIcon(doneItemDrawable).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        if(selectedPhotos.size > 0) {
            doneItem.setVisible(true)
        } else {
            doneItem.setVisible(false)
        }

        return super.onCreateOptionsMenu(menu )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == MENU_DONE)
        {
            // A tap on done with nothing selected sends nothing, and the activity stays open.
            if(selectedPhotos.size > 0) {
                sendResult(null)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * In multi mode the path argument is ignored and the selected entries are returned newest
     * first; for example, A picked at time 100 and B at time 200 give [B, A]. Entries with a null
     * path are dropped. In single mode only the given path is returned, and a null path gives an
     * empty list.
     */
    private fun sendResult(path : String?) {
        val intent = Intent()

        val extraSelectedPhotos = ArrayList<String>()
        if (multiSelect) {
            selectedPhotos.values.sortedByDescending { it.selectedTime }
                .mapNotNull { it.path }
                .forEach { extraSelectedPhotos.add(it) }
        } else {
            path?.let { extraSelectedPhotos.add(path) }
        }

        intent.putExtra(RETRUN_EXTRA_NAME, extraSelectedPhotos)

        // When the activity is hosted inside a parent activity, the result is set on the parent
        // instead.
        if (parent == null) {
            setResult(RESULT_OK, intent)
        } else {
            parent.setResult(RESULT_OK, intent)
        }
        finish()
    }

    override fun receivedNotification(id: Int, vararg args: Any?) {
        super.receivedNotification(id, *args)
        when(id) {
            AppNotificationCenter.PhotoAlbumsLoaded -> {
                // The arguments are read by position: index 0 is the requester tag, index 1 is the
                // album list used in multi-select mode, and index 2 is the list used in single
                // mode.
                val guid = args[0] as Int
                if(guid == thisGuid) {
                    albumsSorted = if(!multiSelect) {
                        args[2] as ArrayList<AlbumEntry>
                    } else {
                        args[1] as ArrayList<AlbumEntry>
                    }
                    // The spinner is hidden only for this activity's own result.
                    radialProgressView.visibility = View.GONE
                    listAdapter.notifyDataSetChanged()

                    loading = false
                }
            }
        }
    }

    /**
     * From the photo grid, back returns to the album list and restores the title and the album
     * span instead of closing the activity; selectedPhotos is left as it is.
     */
    override fun onBackPressed() {
        if(selectedAlbum == null) {
            super.onBackPressed()
        } else {
            setActivityTitle(getString(R.string.gallery), true)
            selectedAlbum = null
            layoutManager?.spanCount = columnsCount
            listAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Reads the activity's fields directly rather than holding its own data, so every mode switch
     * calls notifyDataSetChanged to rebind all rows.
     */
    private inner class PhotoRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        init {
            setHasStableIds(false)
        }

        override fun getItemCount(): Int {
            if(selectedAlbum != null) {
                return selectedAlbum!!.photos.size
            } else {
                return albumsSorted?.let { it.size } ?: 0
            }
        }

        /**
         * All rows share one type at a time: 0 for album rows when no album is open, 1 for photo
         * rows inside an album.
         */
        override fun getItemViewType(position: Int): Int {
            return if(selectedAlbum != null) {
                1
            } else {
                0
            }
        }

        /**
         * Stable ids are turned off, so every row returns the same placeholder id.
         */
        override fun getItemId(i : Int): Long {
            return -1
        }

        /**
         * Clearing the pending Glide request stops a slow load for the row's old position from
         * landing in the recycled view.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            val view = holder.itemView
            if (view is RowItemAlbum) {
                val requests = GlideApp.with(this@PhotosActivity)
                requests.clear(view.albumImage)
            } else if (view is RowItemImage) {
                val requests = GlideApp.with(this@PhotosActivity)
                requests.clear(view.imageView)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when(viewType) {
                0 ->  PhotosViewHolder (RowItemAlbum(this@PhotosActivity))
                1 ->  PhotosViewHolder (RowItemImage(this@PhotosActivity))
                else ->  PhotosViewHolder (RowItemImage(this@PhotosActivity))
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (viewHolder.itemViewType == 0) {
                // The force unwrap holds because view type 0 is bound only when no album is open,
                // and the item count is then nonzero only once albumsSorted has been set.
                val entry = albumsSorted!![position]
                val rowItem = viewHolder.itemView as RowItemAlbum

                // The cover is loaded as a file URI with a 200 ms cross-fade; a cover with no path
                // gets the placeholder drawable.
                val path = entry.coverPhoto.path
                if (path != null) {
                    GlideApp.with(this@PhotosActivity)
                        .asBitmap()
                        .load(Uri.parse("file://$path"))
                        .transition(BitmapTransitionOptions.withCrossFade(200))
                        .into(rowItem.albumImage)
                } else {
                    rowItem.albumImage.setImageResource(R.drawable.map_placeholder)
                }

                rowItem.nameTv.text = entry.bucketName
                rowItem.countTv.text = String.format("%d", entry.photos.size)
                // Opening an album switches the span first, then sets selectedAlbum, which changes
                // getItemCount and getItemViewType, and then rebinds all rows.
                rowItem.setOnClickListener {
                    layoutManager?.spanCount = photoColunmCount
                    selectedAlbum = entry
                    setActivityTitle(selectedAlbum!!.bucketName ?: "", true)
                    this@PhotoRecyclerViewAdapter.notifyDataSetChanged()
                }
            } else {

                val view = viewHolder.itemView as RowItemImage
                // The checkbox is shown only in multi-select mode, and its click handler below
                // does nothing otherwise.
                if(multiSelect) {
                    view.checkBox.visibility = View.VISIBLE
                } else {
                    view.checkBox.visibility = View.GONE
                }

                selectedAlbum?.let {
                    // The bounds check leaves the row unbound if the position is past the album's
                    // photo list.
                    if(it.photos.size > position) {
                        val entry = it.photos[position]
                        if(entry.isVideo) {
                            view.videoInfo.visibility = View.VISIBLE
                            // The duration is split into minutes and seconds; for example, 125
                            // gives 2 and 5, shown as "2:05".
                            val min = entry.duration / 60
                            val sec = entry.duration - min * 60
                            view.videoTime.text = String.format("%d:%02d", min, sec)
                        } else {
                            view.videoInfo.visibility = View.GONE
                        }

                        // The thumbnail is preferred and the full path is used when there is none;
                        // with neither, the placeholder is shown.
                        val photoPath : String? = entry.thumbPath ?: entry.path
                        if (photoPath != null) {
                            GlideApp.with(this@PhotosActivity)
                                .asBitmap()
                                .load(Uri.parse("file://$photoPath"))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .transition(BitmapTransitionOptions.withCrossFade(200))
                                .into(view.imageView)
                        } else {
                            view.imageView.setImageResource(R.drawable.map_placeholder)
                        }

                        // The check state is restored from selectedPhotos on every bind, so a
                        // recycled row does not keep the check mark of another photo.
                        view.setChecked(selectedPhotos.containsKey(entry.imageId), false)
                        view.checkFrame.setOnClickListener {
                            if(multiSelect) {
                                if (selectedPhotos.containsKey(entry.imageId)) {
                                    selectedPhotos.remove(entry.imageId)
                                    view.setChecked(false, true)
                                } else {
                                    // A photo larger than NCPCore.maxFileSize is refused with a
                                    // toast and nothing is stored; unchecking has no size limit.
                                    if(entry.size <= NCPCore.maxFileSize) {
                                        // The time of selection is what sendResult sorts by.
                                        entry.selectedTime = System.currentTimeMillis()
                                        selectedPhotos[entry.imageId] = entry
                                        view.setChecked(true, true)
                                    } else {
                                        Toast.makeText(this@PhotosActivity, R.string.max_file_size, Toast.LENGTH_LONG).show()
                                    }
                                }
                                // The subtitle count and the done item are refreshed after every
                                // tap, including a refused one.
                                setActivitySubTitle(getString(R.string.selected) + " " + selectedPhotos.size)
                                invalidateOptionsMenu()
                            }
                        }

                        // In single mode a tap returns this photo at once; in multi mode it opens
                        // the viewer on the whole album, starting at the tapped position.
                        view.setOnClickListener {
                            if (!multiSelect){
                                sendResult(entry.path)
                            } else {
                                val paths = ArrayList<String>()
                                selectedAlbum!!.photos.forEach {
                                    // A null path becomes an empty string so the list indexes stay
                                    // aligned with the bound position.
                                    paths.add(it.path ?: "")
                                }

                                OpenFragmentActivity.getInstance(this@PhotosActivity, "PhotoViewerFragment",
                                    PhotoViewerFragment.getBundle(PhotoViewerFragment.Action.GALLERY_IMAGE,
                                        paths,
                                        position,
                                        selectedAlbum!!.bucketName,
                                        null,
                                    null
                                    ))
                            }
                        }
                    }
                }
            }
        }

        /**
         * A plain holder; all row state is read from the item view itself.
         */
        inner class PhotosViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
