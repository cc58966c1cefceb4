/*
 * Receives transfer results, and only transferView must be implemented.
 */
package nexus.chatui

import nexus.core.methods.publicmethods.PublicMessage

interface TransferListener {
    fun transferView(walletMessage: PublicMessage.MessageMedia.MediaWallet, updatedAt: Double?, note: String)
    fun transferViewClose() {}
}
