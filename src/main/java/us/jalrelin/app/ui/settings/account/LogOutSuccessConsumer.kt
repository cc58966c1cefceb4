/*
 * Handles a successful log-out: when other stored accounts remain, it switches to the first one
 * and restarts the app; otherwise it hands off to the main controller's logout.
 */
package us.jalrelin.app.ui.settings.account

import io.reactivex.rxjava3.functions.Consumer

import nexus.core.NCPCore
import nexus.core.methods.session.LogOut

import us.jalrelin.app.MainController
import us.jalrelin.app.utils.AppUtils

internal class LogOutSuccessConsumer(
    private val fragment: EditAccountFragment
) : Consumer<LogOut.Response> {
    override fun accept(it: LogOut.Response) {
        val accounts = NCPCore.accounts()
        // The isNotEmpty check guarantees that first() below has an element to return.
        if (accounts.isNotEmpty()) {
            val account = accounts.first()
            val activity = fragment.requireActivity()
            NCPCore.instance.switchAccount(activity.applicationContext, account, true)
            // Both branches close the progress dialog before they leave the screen.
            fragment.progressDialog.dismiss()
            AppUtils.restartApp(fragment.requireContext())
        } else {
            fragment.progressDialog.dismiss()
            MainController.instance.logout(fragment.requireActivity())
        }
    }
}
