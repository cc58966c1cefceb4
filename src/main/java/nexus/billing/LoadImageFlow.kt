/*
 * Re-emits each image file the core file controller loads for an ID into the calling flow, logging
 * instead of rethrowing failures.
 */
package nexus.billing

import java.io.File
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import nexus.core.NCPCore
import nexus.core.controllers.file
import nexus.core.util.Logger

internal suspend fun FlowCollector<File>.loadImageFlow(fileId: String, thumb: Boolean) {
    try {
        // Upstream errors are only printed by catch, ending the stream quietly.
        NCPCore.instance.file.loadImage(fileId, thumb).catch { it.printStackTrace() }.collect {
            emit(it)
        }
    } catch (e: Exception) {

        Logger.log("BillingController:loadImage", e.toString())
    }
}
