/*
 * Receives each FileTask update collected from a flow and passes finished uploads to the fragment,
 * switching to the main dispatcher for every UI call. States other than success and error have no
 * effect.
 */
package nexus.billing.ui.profile.voicemail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

import nexus.core.controllers.FileTask

internal class VoiceMailUploadCollector(private val fragment: VoiceMailFragment) :
    FlowCollector<FileTask> {

    override suspend fun emit(task: FileTask) {
        when (task.status.state) {
            FileTask.State.SUCCESS -> {
                // A success whose result is null shows nothing.
                task.status.result?.let { fileId ->

                    withContext(Dispatchers.Main) {
                        fragment.showUploadSuccess(fileId)
                    }
                }
            }

            FileTask.State.ERROR -> {
                withContext(Dispatchers.Main) {
                    fragment.showUploadError()
                }
            }

            else -> {}
        }
    }

}
