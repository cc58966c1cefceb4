/*
 * Shows the profile plans screen in a full-screen container with no action bar. onCreate builds a
 * themed root layout, adds a transparent container raised above it, and puts ProfilePlansFragment
 * into it through showFragment. Back presses either pop the fragment back stack or close the
 * activity.
 */
package nexus.billing.ui

import android.os.Bundle
import android.widget.FrameLayout
import nexus.appui.R
import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.billing.ui.profile.ProfilePlansFragment

class ProfilePlansActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        haveActionBar = false
        super.onCreate(savedInstanceState)

        val rootView = FrameLayout(this).apply {
            setBackgroundColor(theme.getColor("key_whiteBackground"))
        }
        setContentView(rootView, ViewUtils.frameMatchMatch())

        val detailsView = FrameLayout(this).apply {
            fitsSystemWindows = true
            // This id is the container that showFragment replaces, so the two must match.
            id = R.id.fragment_details
            setBackgroundColor(0x00000000)
            // Raises the container 10dp on the Z axis so its fragment draws above anything else
            // added to the root.
            translationZ = Theme.dpf2(10f)
        }
        rootView.addView(detailsView, ViewUtils.frameMatchMatch())
        showFragment(ProfilePlansFragment.getInstance())
    }

    fun showFragment(fragment: BaseFragment?) {
        if (fragment == null) return
        // The transaction never calls addToBackStack, so each call replaces the current fragment
        // without adding a back-stack entry.
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(false)
            .replace(R.id.fragment_details, fragment, fragment.tag)
            .commit()
    }

    override fun onBackPressed() {
        // With zero or one entry there is nothing earlier to return to, so the activity closes
        // instead of popping.
        if (supportFragmentManager.backStackEntryCount <= 1) {
            finish()
        } else supportFragmentManager.popBackStack()
    }
}
