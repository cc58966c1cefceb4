package nexus.call.ui.dialpad

import android.widget.ImageView
import kotlinx.coroutines.flow.catch
import nexus.core.NCPCore
import nexus.core.controllers.getFile

class LoadImageCoroutine(private val fileId: String, private val fragment: DialPadFragment, private val img: ImageView) {
    suspend operator fun invoke() {
        // Failures from loadImage go to logLoadImageError; exceptions thrown by the collector
        // still propagate.
        getFile(NCPCore.getInstance())
            .loadImage(fileId, true)
            .catch { logLoadImageError(it) }
            .collect(DialPadImageCollector(fragment, img))
    }
}
