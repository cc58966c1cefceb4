/*
 * Turns each state of a channel-loading request into UI. It shows the progress dialog while
 * loading. On success it hides the dialog and opens the message list for the loaded channel. On
 * error it hides the dialog and shows an error dialog. runFragment supplies the dialog, strings
 * and activity, while fragment performs the navigation.
 */
package nexus.chatui.contactdetails

import nexus.appui.utils.Resource
import nexus.appui.utils.ViewUtils
import nexus.chat.models.ChannelObject
import nexus.chatui.R
import nexus.chatui.messagelist.MessageListFragment

internal class ChannelLoadResultHandler(
    private val runFragment: ContactDetailsFragment,
    private val fragment: ContactDetailsFragment
) : Function1<Resource<ChannelObject>, Unit> {

    override fun invoke(res: Resource<ChannelObject>) {
        res.apply {
            when (status) {
                Resource.Status.SUCCESS -> {
                    runFragment.progressDialog.dismiss()
                    // A success with null data only dismisses the dialog and leaves the user on
                    // this screen.
                    res.data?.let {
                        fragment.pushFragment(
                            MessageListFragment.getInstance(
                                runFragment.requireActivity(),
                                it.channelId
                            )
                        )
                    }
                }

                Resource.Status.LOADING -> {
                    runFragment.progressDialog.show()
                }

                Resource.Status.ERROR -> {
                    runFragment.progressDialog.dismiss()
                    // The message asks the user to repeat the request, but no retry starts from
                    // here.
                    ViewUtils.showErrorDialog(
                        runFragment.requireActivity(),
                        runFragment.getString(R.string.error),
                        runFragment.getString(R.string.request_error_repeat),
                        false
                    )
                }
            }
        }
    }
}
