/*
 * Collects avatar files from a flow and draws each emitted file into the dialog's avatar view.
 */
package nexus.wallet.ui.dialogs

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import kotlinx.coroutines.flow.FlowCollector

internal class AvatarFlowCollector(private val dialog: TransferAcceptDialog) : FlowCollector<File> {

	override suspend fun emit(value: File) {

		// Each emission starts a new Glide load, circle-cropped, so a later file replaces the
		// image drawn from an earlier one.
		Glide.with(this.dialog.activity)
			.load(value)
			.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
			.circleCrop()
			.into(this.dialog.avatarView)

	}

}
