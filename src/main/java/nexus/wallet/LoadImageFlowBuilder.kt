/*
 * Re-emits the image files produced by the file controller's loadImage for fileId into the calling
 * collector.
 */
package nexus.wallet

import java.io.File
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import nexus.core.NCPCore
import nexus.core.controllers.file
import nexus.core.util.Logger

internal class LoadImageFlowBuilder internal constructor(private val fileId: String, private val thumb: Boolean) {
    suspend fun FlowCollector<File>.build() {
        try {
            // Upstream errors are printed and swallowed by catch, so the flow ends normally; other
            // exceptions are only logged.
            NCPCore.getInstance().file.loadImage(fileId, thumb).catch { e ->
                e.printStackTrace()
            }.collect { file ->
                emit(file)
            }
        } catch (e: Exception) {
            Logger.log("WalletController:loadImage", e.toString())
        }
    }
}
