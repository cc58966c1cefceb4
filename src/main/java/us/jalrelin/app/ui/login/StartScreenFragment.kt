/*
 * Builds a welcome screen entirely in code. After an 800 ms delay it plays a theme-dependent
 * Lottie splash, fades it out, then builds a three-page image pager with a title, a changing
 * description, a dot indicator and a gradient button. The button moves to the next page, and on
 * the last page it pushes LoginFragment and sets the window colors. When the bottom bar finishes
 * sliding in, any stored logout reason is shown in a dialog and then cleared. onCreateView must
 * run before either section, because both add views to rootView; onDestroy dismisses that dialog.
 */
package us.jalrelin.app.ui.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.transition.TransitionInflater
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

import nexus.appui.Theme
import nexus.appui.ui.BaseFragment
import nexus.appui.utils.ViewUtils
import nexus.appui.utils.setDebounceClickListener

import us.jalrelin.app.Constants
import us.jalrelin.app.LogoutReason
import us.jalrelin.app.MainApplication
import us.jalrelin.app.Prefs
import us.jalrelin.app.R
import us.jalrelin.app.ui.widgets.WelcomeTransformer
import us.jalrelin.app.utils.AndroidUtils
import us.jalrelin.app.utils.AppUtils

class StartScreenFragment : BaseFragment() {

    /**
     * Set in onCreateView; both sections add their views to it, so nothing may touch it earlier.
     */
    private lateinit var rootView: FrameLayout
    /**
     * Null until a logout-reason dialog is shown; kept so onDestroy can dismiss it.
     */
    private var dialog: Dialog? = null
    /**
     * Assigned near the start of startSecondSection, before the pager listener that reads it can
     * fire.
     */
    internal lateinit var tvPageDesc: TextView
    /**
     * Duration passed to every entrance animation in startSecondSection; the page-change fade uses
     * its own 270.
     */
    private val animDuration = 300
    private val startColor = if (Constants.currentApplication == Constants.Application.Tamos) -10040065 else -950784

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The transition comes from another module's resources and is set in onCreate so it is in
        // place before the fragment enters.
        val transition = TransitionInflater.from(requireContext()).inflateTransition(nexus.billing.R.transition.slide_right)
        enterTransition = transition
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Matches the status bar to the white background used by rootView below.
        activity?.window?.statusBarColor = theme.getColor("key_whiteBackground")
        rootView = FrameLayout(requireContext())
        // Lets the frame be padded away from the system bars.
        rootView.fitsSystemWindows = true
        rootView.setBackgroundColor(theme.getColor("key_whiteBackground"))
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // startFirstSection runs 800 ms later, so it re-checks that the fragment still has a
        // context.
        MainApplication.runOnUIThread(
            {
                startFirstSection()
            }, 800
        )
    }

    private fun startFirstSection() {
        // Returns quietly if the fragment was detached during the delay.
        context ?: return
        val lottieImg = LottieAnimationView(requireContext())
        // Picks the dark or light splash to match the current theme.
        lottieImg.setAnimation(if (Theme.isDark()) R.raw.splah_anim_black else R.raw.splah_anim_white)
        lottieImg.scaleType = ImageView.ScaleType.CENTER_CROP
        rootView.addView(lottieImg, ViewUtils.frameMatchMatch())
        lottieImg.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            // When the splash ends, it fades to alpha 0, is set to GONE, and only then is the
            // second section built, so the two never overlap.
            override fun onAnimationEnd(animator: Animator) {
                lottieImg.animate().translationY(0f).alpha(0f).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        lottieImg.visibility = View.GONE
                        startSecondSection()
                    }
                })

            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        })
        // The listener is attached before playback starts, so the end event is always caught.
        lottieImg.playAnimation()
    }

    fun startSecondSection() {
        // Same detach guard, since this runs from an animator callback.
        context ?: return

        val padding10dp = AndroidUtils.dp(10f)
        // Created before the pager so the page listener can capture it; it is styled and added
        // much further down.
        val buttonTextView = TextView(requireContext())
        val centerLyt = LinearLayout(requireContext())
        centerLyt.setPadding(0, 0, 0, AndroidUtils.dp(40f))
        centerLyt.orientation = LinearLayout.VERTICAL
        centerLyt.gravity = Gravity.CENTER_VERTICAL
        rootView.addView(centerLyt, ViewUtils.frameMatchMatch())

        //pager
        tvPageDesc = TextView(requireContext())
        val pager = ViewPager(requireContext())
        // The pager has a fixed height of 240 dp.
        centerLyt.addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dp(240f)))
        pager.setPageTransformer(true, WelcomeTransformer())
        // A limit of 4 is above the 3 pages, so every page stays instantiated.
        pager.offscreenPageLimit = 4
        val adapter = WelcomeAdapter()
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Position 2 is the last of 3 pages, so the label changes to sign/register there and
            // goes back to next elsewhere.
            override fun onPageSelected(position: Int) {
                if (position == 2)
                    buttonTextView.setText(R.string.sign_register)
                else
                    buttonTextView.setText(R.string.next)
                // the description text is swapped while the fade animation repeats
                tvPageDesc.startAnimation(AppUtils.getAlphaAnimation(270, 1, 1f, 0.5f, object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {
                        // Pages 0 and 2 put the app name into the text with String.format; any
                        // position above 1 falls to welcome_text3.
                        tvPageDesc.text = when (position) {
                            0 -> String.format(getString(R.string.welcome_text1), getString(R.string.app_name))
                            1 -> getString(R.string.welcome_text2)
                            else -> String.format(getString(R.string.welcome_text3), getString(R.string.app_name))
                        }
                    }
                }))
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // The pager enters with a fade-in combined with a translate animation.
        pager.startAnimation(
            AppUtils.getAnimationSet(
                arrayOf(
                    AppUtils.getAlphaAnimation(animDuration, 0, 0f, 1f, null),
                    AppUtils.getTranslateAnimation(animDuration, 0f, .0f, 0.3f, 0f, null)
                ), null
            )
        )

        //title
        var tvTitle = TextView(requireContext())
        tvTitle.setText(R.string.app_name)
        tvTitle.setTypeface(AppUtils.getFont(), Typeface.BOLD)
        tvTitle.isAllCaps = true
        tvTitle.gravity = Gravity.CENTER
        tvTitle.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvTitle.setPadding(0, padding10dp, 0, padding10dp)
        centerLyt.addView(tvTitle, ViewUtils.linearMatchWrap())
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 29f)

        //desc
        tvPageDesc.text = String.format(getString(R.string.welcome_text1), getString(R.string.app_name))
        tvPageDesc.setTypeface(tvPageDesc.typeface, Typeface.BOLD)
        tvPageDesc.setTextColor(Theme.getColor("key_rowTextBlack"))
        tvPageDesc.gravity = Gravity.CENTER
        // Four minimum lines keep the height steady as the three texts swap, so the indicator
        // below does not jump.
        tvPageDesc.minLines = 4
        tvPageDesc.setPadding(padding10dp, padding10dp, padding10dp, AndroidUtils.dp(20f))
        tvPageDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        centerLyt.addView(tvPageDesc, ViewUtils.linearMatchWrap())
        tvPageDesc.startAnimation(AppUtils.getTranslateAnimation(animDuration, -1f, 0f, 0f, 0f, null))

        //indicator
        val indicator = DotsIndicator(requireContext())
        indicator.setSelectedDotColor(-9982757)
        indicator.setDotsColor(-0x777778)
        var params = ViewUtils.linearWrapWrap()
        params.gravity = Gravity.CENTER_HORIZONTAL
        centerLyt.addView(indicator, params)
        // Called after pager.adapter is set, so the indicator can read the three pages.
        indicator.attachTo(pager)
        indicator.startAnimation(AppUtils.getAlphaAnimation(animDuration, 0, 0f, 1f, null))

        // linear layout
        val bottomLyt = LinearLayout(requireContext())
        bottomLyt.orientation = LinearLayout.VERTICAL
        bottomLyt.gravity = Gravity.CENTER
        // Anchored at the bottom of the frame, on top of the vertically centered content.
        rootView.addView(bottomLyt, ViewUtils.frameMatchWrap(Gravity.BOTTOM))
        bottomLyt.startAnimation(AppUtils.getTranslateAnimation(animDuration, 0f, 0f, 1f, 0f, object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // show why the user was logged out, then clear the stored reason
                try {
                    // A null preference means there was no logout reason, so no dialog is shown.
                    val reasonTxt = Prefs.getStringPref("pref_un_auth", null)
                    if (reasonTxt != null) {
                        // valueOf throws for a name not in LogoutReason; the catch logs it.
                        // Reasons other than the two below keep app_name and error.
                        val reason = LogoutReason.valueOf(reasonTxt)
                        var title = R.string.app_name
                        var message = R.string.error
                        if (reason == LogoutReason.SESSION_REMOVED) {
                            title = R.string.auth_expired
                            message = R.string.auth_expired_desc
                        } else if (reason == LogoutReason.ACCOUNT_DELETED) {
                            title = R.string.info
                            message = R.string.account_deleted
                        }
                        // Stored in the field so onDestroy can dismiss it.
                        dialog = ViewUtils.showErrorDialog(requireActivity(), getString(title), getString(message), false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Cleared outside the try, so even an unreadable value is removed and the dialog
                // appears at most once per stored reason.
                Prefs.setStringPref("pref_un_auth", null)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        }))

        //button
        buttonTextView.setText(R.string.next)
        buttonTextView.setTypeface(AppUtils.getFont(), Typeface.BOLD)
        buttonTextView.setTextColor(-0x1)
        buttonTextView.gravity = Gravity.CENTER
        val shapeDrawable: GradientDrawable = GradientDrawable()
        shapeDrawable.shape = GradientDrawable.RECTANGLE
        // A 25 dp radius on the 50 dp-high button gives fully rounded ends.
        shapeDrawable.cornerRadius = AndroidUtils.dp(25f).toFloat()
        shapeDrawable.gradientType = GradientDrawable.LINEAR_GRADIENT
        shapeDrawable.gradientRadius = 45.0F
        shapeDrawable.colors = intArrayOf(
            -9982757,
            -8666378
        )
        buttonTextView.background = shapeDrawable
        buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        params = ViewUtils.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dp(50f), 0f)
        // 50 dp side margins and an 80 dp bottom margin lift the button off the screen edge.
        params.setMargins(AndroidUtils.dp(50f), 0, AndroidUtils.dp(50f), AndroidUtils.dp(80f))
        bottomLyt.addView(buttonTextView, params)
        buttonTextView.setDebounceClickListener {
            // With count 3, pages 0 and 1 advance one step with smooth scrolling; on page 2 the
            // login screen is pushed instead.
            if (pager.currentItem < adapter.count - 1)
                pager.setCurrentItem(pager.currentItem + 1, true)
            else {
                pushFragment(LoginFragment.getInstance(false))
                // Sets the window colors the next screen uses; onDestroy sets the same pair.
                activity?.window?.statusBarColor = theme.getColor("key_statusBar")
                activity?.window?.navigationBarColor = theme.getColor("key_whiteBackground")
            }
        }
    }

    /**
     * Dismisses any logout dialog and resets the bar colors before the fragment goes away.
     */
    override fun onDestroy() {
        dialog?.dismiss()
        activity?.window?.statusBarColor = theme.getColor("key_statusBar")
        activity?.window?.navigationBarColor = theme.getColor("key_whiteBackground")
        super.onDestroy()
    }

    /**
     * Serves three pages, each a padded ImageView.
     */
    private inner class WelcomeAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return 3
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
        }

        /**
         * Creates an image for the position, adds it to the container and returns the view itself
         * as the page key, which isViewFromObject compares by identity.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(activity as Context?)
            val padding = AndroidUtils.dp(20f)
            image.setPadding(padding, padding, padding, padding)
            // Positions other than 0 and 1 get the third image.
            when (position) {
                0 -> {
                    image.setImageResource(R.drawable.ic_welcome1)
                    container.addView(image)
                    return image
                }
                1 -> {
                    image.setImageResource(R.drawable.ic_welcome2)
                    container.addView(image)
                    return image
                }
                else -> {
                    image.setImageResource(R.drawable.ic_welcome3)
                    container.addView(image)
                    return image
                }
            }
        }

        override fun isViewFromObject(view: View, item: Any): Boolean {
            // Identity check, because the key instantiateItem returns is the view itself.
            return view === item
        }
    }

    companion object {
        var baseTag = "StartScreenFragment"

        @JvmStatic
        fun getInstance(): StartScreenFragment {
            return StartScreenFragment()
        }
    }
}
