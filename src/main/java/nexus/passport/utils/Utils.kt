/*
 * Gathers helpers for the passport screens: runtime permission checks, a preview dialog for a
 * captured picture, naming of a new picture file, a media scan request and a connection check. No
 * function keeps state between calls. The permission checks read the grant state through
 * ContextCompat, while the file and connection helpers go through the NCPCore singleton.
 * isCoreConnected also shows a toast on its false path, so callers such as the country screen
 * don't show a message of their own.
 */
package nexus.passport.utils

import android.Manifest.permission
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import nexus.appui.AppUIController
import nexus.appui.Theme
import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.FileController
import nexus.core.controllers.getFile
import nexus.passport.R

@Suppress("unused")
object Utils {
    @JvmStatic
    fun hasReadLocationPermission(activity: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasReadCoarseLocationPermission(activity: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasCameraPermission(activity: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasWriteExternalStorage(activity: Context): Boolean {
        // On API 33 (TIRAMISU) and above this returns true without any lookup, because the
        // short-circuit skips the permission check; below that the result is the grant state of
        // WRITE_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            activity,
            permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Builds the dialog but does not show it: the caller must call show and later dismiss it,
     * because it is not cancelable and the two listeners are attached as given.
     */
    @JvmStatic
    fun showImageDialog(
        ctx: Context,
        imgPath: String,
        sendListener: View.OnClickListener,
        againListener: View.OnClickListener
    ): Dialog {

         // The layout stacks, from top to bottom, a 330dp tall image, a 1dp divider and a 48dp
         // button row.
         val dialogView = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(
                Theme.getColor("key_mainBackground")
            )

             val dialogImg = ImageView(ctx).also {
                 addView(it, LinearLayout.LayoutParams(MATCH_PARENT, Theme.dp(330F)))
                 it.setImageURI(Uri.parse("file://$imgPath"))
             }

             val horLine = View(ctx). also {
                 addView(it, MATCH_PARENT, Theme.dp(1F))
                it.setBackgroundColor(Theme.getColor("key_dividerGrey"))
            }

             val btnsLyt = LinearLayout(ctx). also {
                 it.setBackgroundColor(
                     Theme.getColor("key_mainBackground")
                 )
                 addView(it, LinearLayout.LayoutParams(MATCH_PARENT, Theme.dp(48F)))
                 it.orientation = LinearLayout.HORIZONTAL
                 it.gravity = Gravity.CENTER
             }

             // Both buttons get zero width and weight 1, so they split the row equally on either
             // side of the 1dp vertical divider.
             val btnAgain = Button(ctx). also {
                 it.background = ViewUtils.getRect(
                     Theme.getColor("key_primaryColor"), Theme.dp(5F)
                 )
                 btnsLyt.addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1F))
                 it.setText(R.string.once_again)
                 it.setTextColor(Color.WHITE)
                 it.isAllCaps = false
                 it.setTextSize(
                     TypedValue.COMPLEX_UNIT_SP,
                     16F
                 )
                 it.setOnClickListener(againListener)
            }
             val vertLine = View(ctx). also {
                 it.setBackgroundColor(Theme.getColor("key_dividerGrey"))
                 btnsLyt.addView(it, Theme.dp(1F), MATCH_PARENT)
            }
             val btnSend = Button(ctx). also {
                 it.background =
                     ViewUtils.getRect(Theme.getColor("key_primaryColor"), Theme.dp(5F))
                 btnsLyt.addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1F))
                 it.setText(R.string.send)
                 it.setTextColor(Color.WHITE)
                 it.isAllCaps = false
                 it.setTextSize(
                     TypedValue.COMPLEX_UNIT_SP,
                     16F
                 )
                 it.setOnClickListener(sendListener)
            }
        }

        return AlertDialog.Builder(ctx).run {
            // With cancel off, the back key and touches outside do not close the dialog, so only
            // code run from the listeners can.
            this.setCancelable(false)
            this.setView(dialogView)
            create()
        }
    }

    /**
     * Returns a File in the core's images directory, named IMG_ followed by a yyyyMMdd_HHmmss
     * timestamp and .jpg. The timestamp is formatted with Locale.US so its digits stay ASCII
     * whatever the device language. The file itself is not created, and two calls within the same
     * second return the same name. Any exception, for example from getting the directory, is
     * printed and yields null.
     */
    @JvmStatic
    fun generatePicturePath(): File? {
        return try {
            val storageDir = getFile(NCPCore.getInstance()).getDir(FileController.FileType.IMAGES)
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val imageFileName = "IMG_$timeStamp.jpg"

            File(storageDir, imageFileName)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun addMediaToGallery(uri: Uri) {
        try {
            // Asks the media scanner to index the given uri. If the application is null, nothing
            // is sent, and any exception is only printed.
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                data = uri
            }
            AppUIController.getApplication()?.sendBroadcast(mediaScanIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isCoreConnected(activity: Activity): Boolean{
        // Returns the core's current network flag. On false it also shows a short not-connected
        // toast against the given activity before returning.
        return if (NCPCore.getInstance().network.isConnected) true else {
            Toast.makeText(activity, nexus.appui.R.string.not_connect_server, Toast.LENGTH_SHORT).show()
            false
        }
    }
}
