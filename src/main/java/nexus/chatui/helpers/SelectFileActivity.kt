/*
 * A file picker that lets the user browse device storage and pick up to ten files, then returns
 * their paths to the caller. It opens on a list of storage roots: internal storage, an SD card
 * mount if one exists, and the filesystem root. Each tap on a directory loads that directory's
 * contents on an IO coroutine through showFiles, which then swaps fileList and refreshes the
 * adapter on the main thread. Picked files live in selectedFiles, keyed by path: the adapter reads
 * it to draw checkboxes and changes it on tap, and the subtitle and send menu item follow its
 * size. Listing starts only once read-storage permission is confirmed, and history lets back steps
 * climb back through the visited directories.
 */
package nexus.chatui.helpers

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nexus.chatui.R
import nexus.appui.ui.BaseActivity
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.AppPermissionUtils
import nexus.appui.utils.TextDrawable
import nexus.appui.utils.ViewUtils
import nexus.chatui.utils.ChatImageUtils
import nexus.chatui.utils.ChatUiUtils
import nexus.chatui.utils.GlideApp
import nexus.chatui.widgets.rows.RowFileItem
import nexus.core.NCPCore

class SelectFileActivity: BaseActivity() {

    /**
     * Sentinel url given to the ".." row; onFileClicked compares against it to treat a tap on that
     * row as back navigation instead of opening a path.
     */
    private val backUrl = "/.."
    private val rootPath = "/"
    private val internal: String = Environment.getExternalStorageDirectory().path
    /**
     * A var because getFiles() overwrites it with fallbackSdCard when this mount path is missing;
     * once swapped it stays on the fallback for the life of the activity.
     */
    private var sdCard = "/mnt/extSdCard/"
    private val fallbackSdCard = "/mnt/external_sd/"


    /**
     * Keyed by url, so a file can be selected at most once; the keys become the returned result,
     * and onBindViewHolder reads this map to restore checkbox state.
     */
    private val selectedFiles = HashMap<String, Document>()


    /**
     * One list row: url is the path opened or returned, filename is the display text, and size is
     * File.length() in bytes, left at 0 for storage roots and the ".." row.
     */
    class Document {
        var url: String = ""
        var filename: String? = null
        var size: Long = 0
    }

    private var classFile: Document? = null
    lateinit var progressBar: ProgressBar
    /**
     * Replaced wholesale on the main thread by showFiles; the adapter indexes into it by position.
     */
    var fileList: ArrayList<Document> = ArrayList<Document>()
    var adapter : FilesRecyclerViewAdapter? = null
    /**
     * Bumped by every showFiles call; a finished load is applied only if its number still matches.
     * Example: open A (generation 1), then B (generation 2); if A's listing finishes last, 1 != 2
     * and it is dropped, so B stays shown.
     */
    private var loadGeneration = 0

    companion object {

        private const val TAG = "SelectFileActivity"

        const val EXTRA_RETURN_FILES = "EXTRA_RETURN_FILES"

        private const val READ_EXTERNAL_STOREGE_PERMISSION = 1001

        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes; images larger than this get the tinted generic icon
         * instead of a Glide thumbnail.
         */
        private const val IMAGE_FILE_SIZE = (1024 * 1024) * 2

        /**
         * Started for a result; on RESULT_OK the caller finds the picked paths as a string
         * ArrayList under EXTRA_RETURN_FILES.
         */
        fun getInstance(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, SelectFileActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }

        fun getInstance(fragment: BaseFragment, requestCode: Int) {
            val intent = Intent(fragment.activity, SelectFileActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }
    }


    inner class FilesRecyclerViewAdapter: RecyclerView.Adapter<FilesRecyclerViewAdapter.ViewHolder>() {

        var generator = TextDrawable.ColorGenerator.MATERIAL

        init {
            setHasStableIds(false)
        }

        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view)


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val rowFileItem = RowFileItem(this@SelectFileActivity)
            return ViewHolder(rowFileItem)
        }


        /**
         * Rows are recycled, so every branch resets the thumbnail, tint, extension label and
         * checkbox it uses. The extension is the text after the last dot, e.g. "photo.jpeg" gives
         * "jpeg" and "notes" gives "", which takes the random-color branch. Entries that are not
         * regular files, including the ".." row, are drawn as folders.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val document = fileList[position]
            val rowFileItem = holder.itemView as RowFileItem
            rowFileItem.nameTv.text = document.filename
            val aFIle = File(document.url)

            if (aFIle.isFile) {

                var ext = ""
                val fn = document.filename
                if (fn != null && fn.isNotEmpty()) {
                    val idx = fn.lastIndexOf('.')
                    if (idx != -1)
                        ext = fn.substring(idx + 1)

                    if (ext.isNotEmpty()) {
                        // small images get a real thumbnail, everything else a tinted file icon
                        if ((ext == "jpg" || ext == "jpeg" || ext == "png" || ext == "webp") && (aFIle.length() <= IMAGE_FILE_SIZE)) {

                            GlideApp.with(this@SelectFileActivity).asBitmap().load(document.url).into(rowFileItem.thumbImage)
                            // The reused view may still carry a multiply tint from a file icon or
                            // the grey folder tint, which would darken the photo.
                            rowFileItem.thumbImage.clearColorFilter()
                            rowFileItem.extensionTv.visibility = View.GONE

                        } else {
                            // Color is derived from the extension by the generator, so rows of one
                            // extension are tinted the same way.
                            val color = generator.getColor(ext)
                            rowFileItem.thumbImage.setImageResource(R.drawable.ic_file)
                            rowFileItem.thumbImage.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
                            rowFileItem.extensionTv.text = ext
                            rowFileItem.extensionTv.visibility = View.VISIBLE


                        }
                    } else {
                        val color = generator.randomColor
                        rowFileItem.thumbImage.setImageResource(R.drawable.ic_file)
                        rowFileItem.thumbImage.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
                        rowFileItem.extensionTv.text = ext
                        rowFileItem.extensionTv.visibility = View.VISIBLE

                    }
                }

                rowFileItem.sizeTv.text = ChatUiUtils.formatFileSize(document.size)

                // Checkbox state comes from selectedFiles, not from the view, because a recycled
                // row may have shown a different file.
                if (selectedFiles.containsKey(document.url)) {
                    rowFileItem.checkBox.visibility = View.VISIBLE
                    rowFileItem.checkBox.setChecked(checked = true, animated = false)
                } else {
                    rowFileItem.checkBox.visibility = View.GONE
                    rowFileItem.checkBox.setChecked(checked = false, animated = false)
                }
            } else {
                rowFileItem.checkBox.visibility = View.GONE
                rowFileItem.thumbImage.setImageResource(R.drawable.ic_folder_black_24dp)
                rowFileItem.sizeTv.setText(R.string.folder)
                rowFileItem.extensionTv.text = ""
                rowFileItem.thumbImage.setColorFilter(theme.getColor("key_greyColor"))
            }

            // Existing regular files toggle in and out of selectedFiles. Adding is refused with a
            // snackbar once 10 are selected or when the file exceeds NCPCore.maxFileSize. Every
            // tap then goes to onFileClicked, which opens directories and handles "..".
            holder.itemView.setOnClickListener { v ->
                val activity = this@SelectFileActivity
                val newFile = File(document.url)
                if (newFile.exists() && newFile.isFile) {

                    if (selectedFiles.containsKey(document.url)) {
                        selectedFiles.remove(document.url)
                        rowFileItem.checkBox.setChecked(checked = false, animated = true)
                        rowFileItem.checkBox.visibility = View.GONE
                    } else if (selectedFiles.size < 10) {
                        if (newFile.length() <= NCPCore.maxFileSize) {
                            selectedFiles[document.url] = document
                            rowFileItem.checkBox.setChecked(checked = true, animated = true)
                            rowFileItem.checkBox.visibility = View.VISIBLE
                        } else {
                            Snackbar.make(v, R.string.max_file_size, Snackbar.LENGTH_SHORT).show()
                        }
                    } else {
                        Snackbar.make(v, R.string.max_files, Snackbar.LENGTH_SHORT).show()
                    }

                }
                activity.onFileClicked(document.url)
                if (selectedFiles.size > 0) {
                    setActivitySubTitle(getString(R.string.selected).plus(" ").plus(selectedFiles.size))
                } else {
                    setActivitySubTitle("")
                }

                // Rebuilds the menu so onCreateOptionsMenu re-checks whether the send item should
                // show.
                invalidateOptionsMenu()
            }
        }

        /**
         * Cancels any Glide load bound to this thumbnail, so a slow image can't land in a row that
         * is later rebound to another item.
         */
        override fun onViewRecycled(holder: ViewHolder) {

            (GlideApp.with(this@SelectFileActivity)).clear((holder.itemView as RowFileItem).thumbImage)
        }

        override fun getItemCount(): Int {
            return fileList.size
        }

        /**
         * Stable ids are turned off in init, so the id value is not used for diffing.
         */
        override fun getItemId(position: Int): Long {
            return -1L
        }


    }


    /**
     * Stack of directory paths opened from the list; the last entry is the directory on screen,
     * and an empty stack means the roots list is showing.
     */
    private val history = ArrayList<String>()

    /**
     * Builds the layout in code: a themed toolbar, then a frame holding the RecyclerView and a
     * centered, initially hidden progress bar.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {

        super.onCreate(savedInstanceState)


        val rootView = LinearLayout(this)
        rootView.orientation = LinearLayout.VERTICAL
        setContentView(rootView, ViewUtils.linearMatchMatch())
        // action bar
        val toolbar = Toolbar(this)
        rootView.addView(toolbar)
        toolbar.setPopupTheme(nexus.appui.R.style.AppTheme_PopupOverlay)
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"))
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"))
        toolbar.setSubtitleTextColor(theme.getColor("key_actionBarText"))
        setSupportActionBar(toolbar)
        supportActionBar?.elevation = 10f
        // action bar
        setActivityTitle(resources.getString(R.string.select_file), true)
        // content body
        val frame = FrameLayout(this)
        frame.setBackgroundColor(theme.getColor("key_mainBackground"))
        rootView.addView(frame, ViewUtils.linearMatchMatch())
        val recyclerView = RecyclerView(this)
        frame.addView(recyclerView, ViewUtils.frameMatchMatch())
        recyclerView.clipToPadding = false
        recyclerView.isHorizontalScrollBarEnabled = false
        recyclerView.isVerticalScrollBarEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isDrawingCacheEnabled = false
        recyclerView.isScrollbarFadingEnabled = true
        recyclerView.setHasFixedSize(true)
        adapter = FilesRecyclerViewAdapter()
        recyclerView.adapter = adapter
        // content body
        // progressbar
        progressBar = ProgressBar(this)
        progressBar.visibility = View.GONE
        frame.addView(progressBar, ViewUtils.frameWrapWrap(Gravity.CENTER))
        // progressbar
        // user interaction
        if (AppPermissionUtils.checkReadExternalStorage(this,
                READ_EXTERNAL_STOREGE_PERMISSION)) {
            // Loads the roots list only if permission is already held; otherwise
            // onRequestPermissionsResult starts it after the user grants it.
            showFiles(true, "")
        }
        // user interaction
    }


    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == READ_EXTERNAL_STOREGE_PERMISSION) {
            // Only the first grant result is checked; if it was denied, nothing is loaded and the
            // list stays empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                showFiles(true, "")
            }
        }
    }


    /**
     * Paths that are neither the ".." sentinel nor an existing directory do nothing here; file
     * selection is handled by the row's click listener.
     */
    fun onFileClicked(url: String) {
        if (url == backUrl) {
            onBackPressed()
        } else {
            if (File(url).isDirectory) {
                showFiles(false, url);
                // Pushes onto the end of history, the position onBackPressed reads as the current
                // directory.
                history.add(history.size, url)
            }
        }
    }

    /**
     * Returns ".." first, then subdirectories, then files, each group sorted by name with
     * case-sensitive String order. Names starting with "." and unreadable entries are skipped. An
     * unreadable or empty directory, or any exception, leaves only the ".." row.
     */
    fun getFiles(path: String): ArrayList<Document> {

        val dirs = ArrayList<Document>()
        val files = ArrayList<Document>()
        val dirsFiles = ArrayList<Document>()

        try {
            val file = Document();
            file.url = backUrl
            file.filename = ".."
            classFile = file
            dirsFiles.add(file)
            val f = File(path)


            if (f.canRead()) {

                val fileLst = f.listFiles()


                if (!fileLst.isNullOrEmpty()) {

                    for (item in fileLst) {
                        val filename = item.name

                        // hidden entries are skipped
                        if (!filename.startsWith(".")) {
                            if (item.canRead()) {
                                val newFile = Document()
                                newFile.url = item.path;
                                newFile.size = item.length();
                                newFile.filename = item.name
                                if (item.isFile) {
                                    // Files carry an absolute path because that url is what is
                                    // returned to the caller.
                                    newFile.url = item.absolutePath
                                    files.add(newFile)
                                }
                                else dirs.add(newFile)

                                classFile = newFile;
                            }
                        }
                    }
                }
            }

            dirsFiles.addAll(dirs.sortedBy { it.filename }); dirsFiles.addAll(files.sortedBy { it.filename })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return dirsFiles
    }

    /**
     * Builds the roots list, which has no ".." row: internal storage, an SD card entry only if one
     * of the two mount paths exists, and "/".
     */
    fun getFiles(): ArrayList<Document> {
        val dirs = ArrayList<Document>()
        val file = Document()
        file.url = internal
        file.filename = getString(R.string.internal)
        dirs.add(file)
        classFile = file

        // Tries the first mount path, then the fallback; if neither exists, the SD card entry is
        // left out.
        if (!File(sdCard).exists()) sdCard = fallbackSdCard

        if (File(sdCard).exists()) {
            val newFile = Document()
            newFile.url = sdCard
            newFile.filename = getString(R.string.sd_card)
            dirs.add(newFile)
            classFile = newFile
        }

        val rootFile = Document()
        rootFile.url = rootPath
        rootFile.filename = getString(R.string.root)
        dirs.add(rootFile)
        classFile = rootFile
        return dirs
    }


    /**
     * isFirst picks the roots list over a directory listing. Directory reads run on
     * Dispatchers.IO, and fileList and the adapter are touched only after switching back to Main.
     */
    private fun showFiles(isFirst: Boolean, path: String) {
        progressBar.visibility = View.VISIBLE
        val coroutineContext: CoroutineContext = Dispatchers.IO
        val generation = ++loadGeneration
        CoroutineScope(coroutineContext).launch {

            val list = if (isFirst) getFiles() else getFiles(path)
            withContext(Dispatchers.Main) {
                if (generation == loadGeneration) {
                    fileList = list
                    progressBar.visibility = View.GONE
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Walks history back one step. Example: with [/a, /a/b], /a is shown and history becomes [/a];
     * with [/a], the roots list is shown and history becomes empty; with it empty, the activity
     * closes normally.
     */
    override fun onBackPressed() {
        if (history.size > 1) {
            val pathUrl = history[history.size - 2]
            showFiles(false, pathUrl)
            history.removeAt(history.size - 1)
        } else if (history.size == 1) {
            showFiles(true, "")
            history.removeAt(history.size - 1)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Menu item 111 sends the selection; it is visible only while at least one file is selected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val sendMenuItem = menu.add(Menu.NONE, 111, 0, R.string.send).setIcon(ChatImageUtils.getMenuIcon(
            R.drawable.ic_done_black_24dp)).setShowAsActionFlags(
            MenuItem.SHOW_AS_ACTION_IF_ROOM
        )
        sendMenuItem.isVisible = selectedFiles.size > 0
        return super.onCreateOptionsMenu(menu)
    }




    /**
     * Returns the selected paths in HashMap key order, not the order the user tapped them. The
     * result is set on the parent activity when this one is embedded in one.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == 111)
        {
            if (selectedFiles.size > 0)
            {
                val fileArr = ArrayList<String>();fileArr.addAll(selectedFiles.keys)



                val intent = Intent()
                intent.putExtra(EXTRA_RETURN_FILES, fileArr)
                if (parent == null) setResult(Activity.RESULT_OK, intent)
                else parent.setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
