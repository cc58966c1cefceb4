/*
 * Shows each image file emitted by a flow in the given ImageView, on the main thread and only
 * while the fragment has an activity; failures are logged.
 */
package nexus.call.ui.dialpad

internal class DialPadImageCollector(
    private val fragment: DialPadFragment,
    private val img: android.widget.ImageView
) : kotlinx.coroutines.flow.FlowCollector<java.io.File> {
    override suspend fun emit(value: java.io.File) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            try {
                if (fragment.activity != null) {
                    // Clears any tint so the loaded image shows in its own colors.
                    img.setColorFilter(null)
                    img.setImageURI(android.net.Uri.parse(value.absolutePath))
                }
            } catch (ex: Exception) {
                logLoadImageError(ex)
            }
        }
    }
}
