/*
 * Shows a preview dialog for a chat background image, built entirely in code. The dialog has a
 * Glide-loaded image and a row with Cancel and Set buttons, and both buttons dismiss it. When Set
 * is tapped, the image path is stored in the current account's chatBackground preference and the
 * file is copied to wallpaper.jpg in MainController.filesDirFixed. The preference changes at once,
 * while the copy runs later on MainController.stageQueue. If the copy fails, the previous
 * preference value is restored.
 */
package us.jalrelin.app.ui.bottomsheets

import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import nexus.appui.Theme
import nexus.appui.ui.BaseDialog
import nexus.appui.utils.ViewUtils
import nexus.chatui.chatBackground
import nexus.core.NCPCore
import nexus.core.util.FieldKey
import us.jalrelin.app.MainController
import us.jalrelin.app.R
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.ImageUtils

class ChatBgDialog(private val activity: Activity) : BaseDialog() {

    private var listener: View.OnClickListener? = null

    companion object {

        @JvmStatic
        fun getInstance(activity: Activity): ChatBgDialog {
            // Every call builds a new dialog; nothing is cached.
            return ChatBgDialog(activity)
        }

    }

    fun preview(localUrl: String, smallUrl: String?): AlertDialog {
        super.show()

        val b = AlertDialog.Builder(activity)
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL

        val img = ImageView(activity)
        root.addView(img, ViewUtils.linearMatchWrap())
        // Keeps the preview at least 70% of the display height; on a 2000 px tall display, that is
        // 1400 px.
        img.minimumHeight = (ImageUtils.displaySize.y * 0.7).toInt()
        Glide.with(activity).asBitmap().load(localUrl).centerCrop().into(img)

        b.setView(root)
        val dialog = b.create()

        val btnLyt = LinearLayout(activity)
        btnLyt.orientation = LinearLayout.HORIZONTAL
        root.addView(btnLyt, ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dp(50f), 0f))

        val tvCancel = TextView(activity)
        tvCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvCancel.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvCancel.gravity = Gravity.CENTER
        tvCancel.isClickable = true
        tvCancel.setText(R.string.cancel)
        tvCancel.setBackgroundResource(ViewUtils.selectableResId(activity))
        btnLyt.addView(tvCancel, ViewUtils.linearParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        tvCancel.setOnClickListener { dialog.dismiss() }

        val tvSet = TextView(activity)
        tvSet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvSet.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvSet.gravity = Gravity.CENTER
        tvSet.isClickable = true
        tvSet.setText(R.string.set)
        tvSet.setBackgroundResource(ViewUtils.selectableResId(activity))
        btnLyt.addView(tvSet, ViewUtils.linearParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        // The listener is read when the button is tapped, so setListener can be called any time
        // before then.
        tvSet.setOnClickListener { v ->
            dialog.dismiss()

            val currentAccount = NCPCore.instance.currentAccount
            val old = currentAccount?.getStringPref(FieldKey.chatBackground, null)
            // Choosing the background that is already stored skips the preference write and the
            // file copy, but the listener still fires.
            if (localUrl != old) {
                setImage(localUrl)
            }

            listener?.onClick(v)
        }

        dialog.show()
        return dialog
    }

    private fun setImage(url: String) {
        val currentAccount = NCPCore.instance.currentAccount
        // The old value is captured before it is overwritten, so the background task can roll back
        // to it.
        val old = currentAccount?.getStringPref(FieldKey.chatBackground, null)
        currentAccount?.setStringPref(FieldKey.chatBackground, url)

        val newFile = File(url)
        if (newFile.exists()) {
            // The copy runs on the stage queue, so wallpaper.jpg may not be replaced yet when this
            // returns.
            MainController.stageQueue.postRunnable {
                var input: FileInputStream? = null
                var os: FileOutputStream? = null
                // Data goes to a temp file first, so wallpaper.jpg is replaced only after a full
                // copy.
                val tmpFile = File(MainController.filesDirFixed, "wallpaper.jpg.tmp")
                try {
                    val toFile = File(MainController.filesDirFixed, "wallpaper.jpg")
                    input = FileInputStream(newFile)
                    os = FileOutputStream(tmpFile)
                    val buffer = ByteArray(1024)
                    var length = 0
                    // The also block stores each read count, and the loop ends when read returns
                    // -1 at end of file.
                    while (input.read(buffer).also { length = it } > 0) {
                        os.write(buffer, 0, length)
                    }
                    // The stream is closed before the rename so all bytes are on disk; the second
                    // close in finally then does nothing more.
                    os.close()
                    // A failed rename is turned into an exception so the catch block cleans up and
                    // rolls back.
                    if (!tmpFile.renameTo(toFile)) throw IOException("Cannot replace wallpaper")
                } catch (e: Exception) {
                    e.printStackTrace()
                    tmpFile.delete()
                    // The rollback happens only if the preference still holds this url, so a newer
                    // choice made meanwhile is not overwritten.
                    if (currentAccount?.getStringPref(FieldKey.chatBackground, null) == url) {
                        currentAccount.setStringPref(FieldKey.chatBackground, old ?: "")
                    }
                } finally {
                    try {
                        input?.close()
                        os?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Returns this so the call can be chained before preview.
     */
    fun setListener(listener: View.OnClickListener?): ChatBgDialog {
        this.listener = listener
        return this
    }

}
