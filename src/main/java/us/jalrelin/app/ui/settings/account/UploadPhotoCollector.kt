/*
 * Collects upload task updates for the account photo. On success it passes the returned file id to
 * the fragment. On error it shows a toast and hides the upload progress indicator. UI work is
 * moved to the main dispatcher.
 */
package us.jalrelin.app.ui.settings.account

import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

import nexus.core.controllers.FileTask

import us.jalrelin.app.R
import us.jalrelin.app.utils.AppUtils

internal class UploadPhotoCollector(
    private val fragment: EditAccountFragment
) : FlowCollector<FileTask> {
    override suspend fun emit(value: FileTask) {
        // States other than SUCCESS and ERROR are ignored.
        when (value.status.state) {
            FileTask.State.SUCCESS -> {
                // A success without a result leaves the image unchanged.
                value.status.result?.let { fileId ->
                    withContext(Dispatchers.Main) {
                        fragment.updateImage(fileId)
                    }
                }
            }
            FileTask.State.ERROR -> {
                withContext(Dispatchers.Main) {
                    // Skips all UI work when the fragment is no longer attached to an activity.
                    if (fragment.activity != null) {
                        AppUtils.toast(fragment.activity!!, R.string.error_upload_file)
                        fragment.imgProgress.setVisibility(View.GONE)
                        fragment.setInfo(false)
                    }
                }
            }
            else -> {}
        }
    }

}
