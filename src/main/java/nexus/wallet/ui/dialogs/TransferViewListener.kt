/*
 * A callback contract for a transfer view, with a required result callback and an optional close
 * hook.
 */
package nexus.wallet.ui.dialogs

import nexus.core.methods.publicmethods.PublicMessage

interface TransferViewListener {
	fun transferView(
		walletMessage: PublicMessage.MessageMedia.MediaWallet?,
		updatedAt: Double?,
		note: String?
	)

	fun transferViewClose() {
	}
}
