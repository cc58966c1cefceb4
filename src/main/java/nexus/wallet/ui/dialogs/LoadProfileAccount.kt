/*
 * Looks up an account by id and fills the dialog's name and avatar, falling back to a generic user
 * label and an empty avatar.
 */
package nexus.wallet.ui.dialogs

import nexus.appui.utils.ViewUtils
import nexus.core.NCPCore
import nexus.core.controllers.getAccount
import nexus.wallet.R

internal suspend fun loadProfileAccount(dialog: TransferAcceptDialog, accountId: String) {
	getAccount(NCPCore.getInstance()).getAccountByIdSync(accountId)?.let { account ->

		if (!dialog.isLive) {
			return@let
		}

		dialog.nameTv.text = account.displayName ?: dialog.activity.getString(R.string.user)

		if (account.remoteFileId == null) {
			// Display default avatar
			dialog.avatarView.setImageDrawable(ViewUtils.getEmptyAvatar(account.displayName))
			return@let
		}

		// Suspends until the avatar flow completes, passing every file to AvatarFlowCollector.
		account.loadAvatar(true).collect(AvatarFlowCollector(dialog))

	} ?: run {
		if (dialog.isLive) {

			dialog.nameTv.text = dialog.activity.getString(R.string.user)
			dialog.avatarView.setImageDrawable(ViewUtils.getEmptyAvatar(null))

		}
	}
}
