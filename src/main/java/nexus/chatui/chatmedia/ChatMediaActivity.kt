/*
 * Shows one chat's shared content as five swipeable tabs under a collapsing toolbar, keyed by the
 * local channel id that getInstance puts in the launch intent. onCreate builds the whole view tree
 * in code: a CoordinatorLayout holding an AppBarLayout (toolbar plus badge tab strip) and a
 * ViewPager. The inner PagerAdapter turns each tab position into a fragment and a title, and reads
 * the activity's channel id when it builds a page, so that id must be set before the adapter is
 * attached.
 */
package nexus.chatui.chatmedia

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import nexus.appui.Theme
import nexus.appui.ui.BaseActivity
import nexus.appui.utils.ViewUtils
import nexus.chatui.R
import nexus.chatui.widgets.BadgeTabLayout

class ChatMediaActivity : BaseActivity() {

    private var localChannelId: String? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        haveActionBar = false
        super.onCreate(savedInstanceState);
        var rootView = CoordinatorLayout(this);
        setContentView(rootView, ViewUtils.coordinatMatchMatch());
        rootView.setBackgroundColor(theme.getColor("key_mainBackground"))
        // Without a channel id no tab can be built, so the activity closes right after the bare
        // root view is shown.
        localChannelId = intent.getStringExtra(EXTRA_CHAT_ID);

        if (localChannelId == null) {
            finish();
            return;
        }

        var appBar = AppBarLayout(this);
        rootView.addView(appBar, CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);

        appBar.setBackgroundColor(theme.getColor("key_actionBar"));
        appBar.context.setTheme(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        var toolbar = Toolbar(this);
        var tlp = AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, ViewUtils.getToolbarHeight(this))
        // SCROLL lets the toolbar scroll out of view as the pager content scrolls, while the tab
        // strip below it stays in the app bar.
        tlp.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL;
        appBar.addView(toolbar, tlp);
        toolbar.setPadding(0, 0, Theme.dp(5f), 0);
        toolbar.setBackgroundColor(theme.getColor("key_actionBar"));
        toolbar.setTitleTextColor(theme.getColor("key_actionBarText"));
        toolbar.popupTheme = androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light
        setSupportActionBar(toolbar);
        setActivityTitle(getString(R.string.chat_media), true)

        var tabLayout = BadgeTabLayout(this, null, R.attr.app_main_tab_style);
        var btbParams = AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT)
        btbParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS;
        appBar.addView(tabLayout, btbParams);
        tabLayout.setSelectedTabIndicatorColor(theme.getColor("key_actionBarText"));
        tabLayout.tabMode = TabLayout.MODE_FIXED
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL;
        tabLayout.minimumWidth = Theme.dp(300f);


        var viewPager = ViewPager(this)
        // A FragmentStatePagerAdapter places its fragments in the pager's container by id, so the
        // pager needs an id before the adapter is set.
        viewPager.id = R.id.chat_media_pager_id;
        var pLp = ViewUtils.coordinatMatchMatch()
        // This behaviour lays the pager out below the app bar and passes its scrolling to the app
        // bar.
        pLp.behavior = AppBarLayout.ScrollingViewBehavior(this, null);
        rootView.addView(viewPager, pLp)


        // One page on each side of the current tab is kept alive, so a neighbouring tab does not
        // reload when swiped to.
        viewPager.offscreenPageLimit = 1;
        var pagerAdapter = PagerAdapter(supportFragmentManager);
        viewPager.adapter = pagerAdapter;
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.setupBages(pagerAdapter);


    }

    /**
     * Inner so that getItem can read localChannelId; as a state adapter it may destroy off-screen
     * fragments and rebuild them from saved state.
     */
    private inner class PagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
        override fun getCount(): Int {
            // Positions 0 to 4 are built; getItem and getPageTitle must agree for each one.
            return 5;
        }

        /**
         * Tabs 0 to 3 are all MediaFragment for the same channel and differ only in the integer
         * passed with it; tab 4 lists the chat's calls instead.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> MediaFragment.newInstance(localChannelId, 2)
                1 -> MediaFragment.newInstance(localChannelId, 9)
                2 -> MediaFragment.newInstance(localChannelId, 5)
                3 -> MediaFragment.newInstance(localChannelId, 7)
                4 -> CallLogsFragment.newInstance(localChannelId)
               else ->  Fragment();
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position){
                0-> getString(R.string.media);
                1-> getString(R.string.files);
                2-> getString(R.string.audio);
                3-> getString(R.string.contacts);
                4-> getString(R.string.tab_calls);
                else-> getString(R.string.media);
            }
        }

    }

    /**
     * The toolbar's home arrow acts like the back button, and the call still falls through to the
     * base class for its result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId){
            android.R.id.home->{
                onBackPressed();
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The same key is written by getInstance and read in onCreate.
         */
        private const val EXTRA_CHAT_ID = "EXTRA_LOCAL_CHANNEL_ID"
        fun getInstance(activity: Activity, localChannelId: String) {
            var intent = Intent(activity, ChatMediaActivity::class.java);
            intent.putExtra(EXTRA_CHAT_ID, localChannelId);
            // Starts the screen with request code 1, so the caller's onActivityResult receives
            // that code when it returns.
            activity.startActivityForResult(intent, 1)
        }


    }



}
