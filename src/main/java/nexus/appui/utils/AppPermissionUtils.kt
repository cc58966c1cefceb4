/*
 * Checks and requests runtime permissions for activities and fragments. Version-dependent
 * permission sets are picked once from the API level. Each request call first keeps only the
 * permissions not yet granted. Nothing missing means true and no prompt. Otherwise it asks for
 * just those and returns false.
 */
package nexus.appui.utils

import android.Manifest.permission
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * has* tell whether a permission is held. check* return true when all are held; otherwise they
 * request the missing ones with the given request code (the answer comes to
 * onRequestPermissionsResult of the activity or fragment passed) and return false.
 */
object AppPermissionUtils {
    /**
     * Evaluated once when the object loads: true on API 33 (TIRAMISU) and above.
     */
    private val newMedia = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /**
     * From API 33 media access is split into image and video permissions, so both are checked
     * there; older versions use READ_EXTERNAL_STORAGE.
     */
    private val galleryPermissions
        get() = if (newMedia) arrayOf(permission.READ_MEDIA_IMAGES, permission.READ_MEDIA_VIDEO)
        else arrayOf(permission.READ_EXTERNAL_STORAGE)

    // From Android 13 WRITE_EXTERNAL_STORAGE is never granted, so nothing is asked for there.
    private val writePermissions
        get() = if (newMedia) arrayOf<String>() else arrayOf(permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Before API 33 there is nothing to ask for, so the notification checks return true there
     * without a prompt.
     */
    private val notifyPermissions
        get() = if (newMedia) arrayOf(permission.POST_NOTIFICATIONS) else arrayOf<String>()

    /**
     * all over an empty list is true, so an empty permission set counts as held.
     */
    private fun has(context: Context, vararg permissions: String) = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun request(activity: Activity, code: Int, vararg permissions: String): Boolean {
        // Only the permissions still missing are passed on. For example, if coarse location is
        // held but fine is not, only fine location is requested.
        val missing = permissions.filter { !has(activity, it) }
        if (missing.isEmpty()) return true
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), code)
        return false
    }

    /**
     * Fragment.requestPermissions is deprecated; the answer arrives in that fragment's
     * onRequestPermissionsResult.
     */
    @Suppress("DEPRECATION")
    private fun request(fragment: Fragment, code: Int, vararg permissions: String): Boolean {
        // requireContext throws IllegalStateException if the fragment is not attached to a
        // context.
        val missing = permissions.filter { !has(fragment.requireContext(), it) }
        if (missing.isEmpty()) return true
        fragment.requestPermissions(missing.toTypedArray(), code)
        return false
    }

    @JvmStatic fun hasCameraPermission(context: Context) = has(context, permission.CAMERA)
    @JvmStatic fun hasGalleryPermission(context: Context) = has(context, *galleryPermissions)
    @JvmStatic fun hasReadContactPermission(context: Context) = has(context, permission.READ_CONTACTS)
    /**
     * Same set as hasGalleryPermission.
     */
    @JvmStatic fun hasReadExternalStorage(context: Context) = has(context, *galleryPermissions)
    /**
     * On API 33 and above the set is empty, so this is always true there.
     */
    @JvmStatic fun hasWriteExternalStorage(context: Context) = has(context, *writePermissions)
    @JvmStatic fun hasReadLocationPermission(context: Context) = has(context, permission.ACCESS_FINE_LOCATION)
    @JvmStatic fun hasReadCoarseLocationPermission(context: Context) = has(context, permission.ACCESS_COARSE_LOCATION)
    @JvmStatic fun hasRecordAudioPermission(context: Context) = has(context, permission.RECORD_AUDIO)

    @JvmStatic fun checkCameraPermission(activity: Activity, code: Int) = request(activity, code, permission.CAMERA)
    @JvmStatic fun checkCameraPermission(fragment: Fragment, code: Int) = request(fragment, code, permission.CAMERA)
    /**
     * On API 33 and above writePermissions is empty, so only the camera permission is requested.
     */
    @JvmStatic fun checkCameraStoragePermission(activity: Activity, code: Int) =
        request(activity, code, permission.CAMERA, *writePermissions)
    @JvmStatic fun checkCameraStoragePermission(fragment: Fragment, code: Int) =
        request(fragment, code, permission.CAMERA, *writePermissions)
    @JvmStatic fun checkGalleryPermission(activity: Activity, code: Int) = request(activity, code, *galleryPermissions)
    @JvmStatic fun checkGalleryPermission(fragment: Fragment, code: Int) = request(fragment, code, *galleryPermissions)
    /**
     * Returns true only when both fine and coarse location are held.
     */
    @JvmStatic fun checkLocationPermission(activity: Activity, code: Int) =
        request(activity, code, permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    @JvmStatic fun checkLocationPermission(fragment: Fragment, code: Int) =
        request(fragment, code, permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
    @JvmStatic fun checkNotifyPermission(activity: Activity, code: Int) = request(activity, code, *notifyPermissions)
    @JvmStatic fun checkNotifyPermission(fragment: Fragment, code: Int) = request(fragment, code, *notifyPermissions)
    @JvmStatic fun checkReadContactPermission(activity: Activity, code: Int) = request(activity, code, permission.READ_CONTACTS)
    @JvmStatic fun checkReadContactPermission(fragment: Fragment, code: Int) = request(fragment, code, permission.READ_CONTACTS)
    @JvmStatic fun checkReadExternalStorage(activity: Activity, code: Int) = request(activity, code, *galleryPermissions)
    @JvmStatic fun checkReadExternalStorage(fragment: Fragment, code: Int) = request(fragment, code, *galleryPermissions)
    @JvmStatic fun checkWriteExternalStorage(activity: Activity, code: Int) = request(activity, code, *writePermissions)
    @JvmStatic fun checkWriteExternalStorage(fragment: Fragment, code: Int) = request(fragment, code, *writePermissions)
    @JvmStatic fun checkRecordAudioPermission(activity: Activity, code: Int) = request(activity, code, permission.RECORD_AUDIO)
    @JvmStatic fun checkRecordAudioPermission(fragment: Fragment, code: Int) = request(fragment, code, permission.RECORD_AUDIO)
}
