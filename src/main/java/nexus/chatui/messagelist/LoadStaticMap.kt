/*
 * Draws a static map for a location message into the fragment's map layout. The map is keyed by
 * the local message id and uses the location's label, latitude and longitude.
 */
package nexus.chatui.messagelist

import nexus.chatui.utils.ChatUiUtils
import nexus.core.methods.publicmethods.PublicMessage

internal fun MessageListFragment.loadStaticMap(
    localMessageId: String,
    location: PublicMessage.MessageMedia.MediaLocation,
) {
    ChatUiUtils
        .createStaticMap(
            requireActivity(),
            mapLyt,
            localMessageId,
            location.label,
            location.latitude,
            location.longitude
        )
}
