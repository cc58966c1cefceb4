/*
 * Hosts one full-screen fragment, chosen by the "tag" string extra and built from the arguments in
 * the "bundle" extra, inside a transparent container. The companion getInstance packs those two
 * extras into an intent and starts the activity, and onCreate reads them back under the same keys.
 * If a fragment is built, it replaces the container's contents and the activity stays open. If
 * either extra is missing, the tag is not recognised, a required argument is null, or construction
 * throws, the activity finishes at once.
 */
package nexus.chatui.helpers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.chatui.contactdetails.ContactDetailsFragment
import nexus.chatui.messagelist.MessageListFragment

class OpenFragmentActivity : BaseActivity() {
    private lateinit var detailsView: FrameLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        haveActionBar = false
        super.onCreate(savedInstanceState)
        val rootView = FrameLayout(this)
        rootView.setBackgroundColor(Color.TRANSPARENT)
        setContentView(rootView, ViewUtils.frameMatchMatch())
        detailsView = FrameLayout(this)
        // The fragment transaction below targets this id, so the container must carry it before
        // the commit.
        detailsView.setId(R.id.fragment_details)
        detailsView.setBackgroundColor(Color.TRANSPARENT)
        // Raises the container 10dp in elevation, so it draws above any sibling views in the root
        // layout.
        detailsView.translationZ = Theme.dpf2(10f)
        val fragParams = ViewUtils.frameMatchMatch()
        rootView.addView(detailsView, fragParams)
        // If the bundle or the tag is missing, both checks fall through to finish() without
        // building anything.
        val bundle = intent.getBundleExtra("bundle")
        if (bundle != null) {
            val tag = intent.getStringExtra("tag")
            if (tag != null) {
                // Malformed extras (e.g. an unknown action name) end in finish()
                try {
                    // The contact details fragment is matched by its TAG constant and the others
                    // by literal names; any other tag yields null. Contact arguments are passed
                    // even when they are null.
                    val fragment: BaseFragment? = if (tag == ContactDetailsFragment.TAG) {
                        ContactDetailsFragment.getInstance(
                            bundle.getString("contactId"),
                            bundle.getString("accountId"),
                            bundle.getString("callNumber"),
                            bundle.getString("channelId")
                        )
                    } else if (tag == "MessageListFragment") {
                        val channelId = bundle.getString("channelId")
                        // If channelId is null, the let block is skipped and fragment ends up
                        // null.
                        channelId?.let {
                            MessageListFragment.getInstance(this, channelId)
                        }
                    } else if (tag == "PhotoViewerFragment") {
                        val openAction = bundle.getString("ACTION")
                        openAction?.let {
                            // ACTION_ID is shared by every action except the gallery one, which
                            // reads its own keys.
                            val id = bundle.getString("ACTION_ID")
                            when (PhotoViewerFragment.Action.valueOf(openAction)) {
                                PhotoViewerFragment.Action.CHANNEL_IMAGE -> {
                                    id?.let { PhotoViewerFragment.instanceForChannel(id) }
                                }
                                PhotoViewerFragment.Action.CHANNEL_MESSAGES -> {
                                    val msgLid = bundle.getString("MSG_ID")
                                    // The message viewer needs both the ACTION_ID and MSG_ID
                                    // strings; if either is missing, no fragment is built.
                                    if (msgLid != null && id != null) {
                                        PhotoViewerFragment.instanceForMessage(id, msgLid)
                                    } else {
                                        null
                                    }
                                }
                                PhotoViewerFragment.Action.ACCOUNT_IMAGE -> {
                                    id?.let { PhotoViewerFragment.instanceForAccount(id) }
                                }
                                PhotoViewerFragment.Action.CONTACT_IMAGE -> {
                                    id?.let { PhotoViewerFragment.instanceForContact(id) }
                                }
                                PhotoViewerFragment.Action.GALLERY_IMAGE -> {
                                    val pathList = bundle.getStringArrayList("PATH_LIST_EXTRA")
                                    if (pathList != null) {
                                        // If POSITION is missing, the gallery opens at index 0.
                                        val pos = bundle.getInt("POSITION", 0)
                                        val title = bundle.getString("TITLE")
                                        PhotoViewerFragment.instanceForGallery(
                                            pathList,
                                            pos,
                                            title
                                        )
                                    } else {
                                        null
                                    }
                                }
                                else -> null
                            }
                        }
                    } else {
                        null
                    }
                    // Only this branch returns early, so the activity stays open only when a
                    // fragment was actually created.
                    if (fragment != null) {
                        supportFragmentManager.beginTransaction().setReorderingAllowed(true).replace(
                            R.id.fragment_details,
                            fragment, fragment.getTag()).commit()
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // This is reached for every null fragment and every caught exception, so the activity
        // never stays open with an empty container.
        finish()
    }

    companion object {
        @JvmStatic
        fun getInstance(activity: Context, fragmentTag: String, bundle: Bundle) {
            val intent = Intent(activity, OpenFragmentActivity::class.java)
            intent.putExtra("tag", fragmentTag)
            intent.putExtra("bundle", bundle)
            activity.startActivity(intent)
        }
    }
}
