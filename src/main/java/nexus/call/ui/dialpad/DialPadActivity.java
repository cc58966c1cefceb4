/*
 * Builds a dialer screen in code: a coordinator layout holds a fragment container and a
 * bottom-right floating button, and the action bar holds a search text field. A search fragment is
 * added once when the activity is created fresh. The dial pad fragment is added the first time it
 * is shown and after that is only shown or hidden. mIsDialpadShown gates both showing and hiding;
 * an animated hide runs the slide-out animation, and its listener commits the fragment hide. Digit
 * changes from the dial pad are copied into the search field and passed to the visible search
 * fragment.
 */
package nexus.call.ui.dialpad;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import nexus.appui.Theme;
import nexus.appui.ui.BaseActivity;
import nexus.appui.utils.ViewUtils;
import nexus.call.R;
import nexus.call.ui.dialpad.views.ActionBarController;
import nexus.call.ui.dialpad.views.AnimUtils;
import nexus.call.ui.dialpad.views.AnimationListenerAdapter;
import nexus.call.ui.dialpad.views.SearchEditTextLayout;

public class DialPadActivity extends BaseActivity implements
		DialPadFragment.OnDialPadQueryChangedListener, DialPadFragment.HostInterface,
		DialPadSearchFragment.OnListFragmentScrolledListener,
		DialPadSearchFragment.HostInterface, ActionBarController.ActivityUi {

	private static final String TAG = "DialpadActivity";

	private boolean mFirstLaunch; // Whether we just launched the activity.
	private boolean mIsRestarting;
	/**
	 * When true, onResume shows the dial pad without animation and resets the flag, and
	 * onAttachFragment leaves a newly attached dial pad visible.
	 */
	private boolean mShowDialpadOnResume;
	private DialPadSearchFragment mSearchFragment;
	private Animation mSlideIn;
	private Animation mSlideOut;
	/**
	 * Set by showDialpadFragment and cleared by hideDialpadFragment, so repeated show or hide
	 * calls do nothing.
	 */
	private boolean mIsDialpadShown;
	/**
	 * Assigned either when showDialpadFragment first creates the fragment or in onAttachFragment
	 * when the fragment manager attaches one, such as after a restore.
	 */
	DialPadFragment mDialPadFragment;
	private FrameLayout fragmentContainer;
	private FloatingActionButton fabDialPad;
	public static final String ACTION_OPEN = "ACTION_OPEN";
	public static final String ACTION_OPEN_NUMBER = "ACTION_OPEN_NUMBER";
	public static final String EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER";

	/**
	 * Starts the activity and returns nothing. NO_HISTORY keeps it out of the back stack once the
	 * user leaves it. The phone extra is added only for ACTION_OPEN_NUMBER, and action must not be
	 * null because equals is called on it.
	 */
	public static void getInstance(Context context, String action, String phone) {
		Intent dailer = new Intent(context, DialPadActivity.class);
		dailer.setFlags(dailer.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		dailer.setAction(action);
		if (action.equals(ACTION_OPEN_NUMBER)) {
			dailer.putExtra(EXTRA_PHONE_NUMBER, phone);
		}
		context.startActivity(dailer);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Children are not clipped, so views can draw past their parents' bounds.
		CoordinatorLayout container = new CoordinatorLayout(this);
		container.setBackgroundColor(theme.getColor ("key_mainBackground"));
		container.setFocusable(true);
		container.setFocusableInTouchMode(true);
		container.setClipChildren(false);
		setContentView(container, ViewUtils.coordinatMatchMatch());

		fragmentContainer = new FrameLayout (this);
		container.addView(fragmentContainer, ViewUtils.coordinatMatchMatch());
		fragmentContainer.setClipChildren(false);
		// Both fragments are added to this container by this id.
		fragmentContainer.setId(nexus.appui.R.id.fragment_details);

		FrameLayout actionContainer = new FrameLayout(this);
		CoordinatorLayout.LayoutParams actionContainerParams = ViewUtils.coordinatWrapWrap();
		actionContainerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		container.addView(actionContainer, actionContainerParams);
		actionContainer.setClipChildren(false);


		fabDialPad = new FloatingActionButton(this);
        FrameLayout.LayoutParams fabparam = ViewUtils.frameWrapWrap();
		fabparam.gravity = Gravity.CENTER;
		int padding = Theme.dp(10);
		fabparam.setMargins(padding, padding, padding, padding);
		actionContainer.addView(fabDialPad, fabparam);
		fabDialPad.setClickable(true);
		fabDialPad.setFocusable(true);
		fabDialPad.setVisibility(View.VISIBLE);
		fabDialPad.setBackgroundTintList(ColorStateList.valueOf(theme.getColor ("key_primaryColor")));
		fabDialPad.setSize(FloatingActionButton.SIZE_NORMAL);
		fabDialPad.setImageResource(R.drawable.ic_numbers);

		// The container paints its own background colour, so the window background is dropped.
		getWindow().setBackgroundDrawable(null);

		// Inflate the search bar into the action bar.
		ActionBar actionBar  = getSupportActionBar();
		actionBar.setCustomView(R.layout.search_edittext);
		actionBar.setDisplayShowCustomEnabled(true);
		SearchEditTextLayout mSearchViewContainer = actionBar.getCustomView().findViewById(R.id.search_view_container);

		// The listener always returns false, so no key is consumed before the input method sees
		// it.
		mSearchViewContainer.setPreImeKeyListener((v, keyCode, event) -> false);

		// Configure the search bar.
		mActionBarController = new ActionBarController(this,mSearchViewContainer);
		mSearchView = mSearchViewContainer.findViewById(R.id.search_view);
		// The back arrow goes through onBackPressed, so it hides an open dial pad before it leaves
		// the activity. A tap on the field opens the pad with animation.
		mSearchViewContainer.setCallback(new SearchEditTextLayout.Callback() {
			@Override
			public void onBackButtonClicked() {
				onBackPressed();
			}

			@Override
			public void onSearchViewClicked() {
				showDialpadFragment(true);
			}
		});

		// Tells the first onResume to open the dial pad.
		mFirstLaunch = true;

		fabDialPad.setOnClickListener(v -> {
			showDialpadFragment(true);
		});

		// Add the Search fragment
		mSearchFragment = savedInstanceState == null ? null
				: (DialPadSearchFragment) getSupportFragmentManager().findFragmentByTag("DialPadSearchFragment");
		// After a restore, the fragment manager has already recreated the search fragment, so it
		// is found by tag rather than created again.
		if (mSearchFragment == null) {
			mSearchFragment = new DialPadSearchFragment();
		}
		mSearchFragment.setDelegate(this);

		// The search fragment is added only on a fresh start, because after a restore the fragment
		// manager re-adds it and a second add would duplicate it.
		if (null == savedInstanceState) {
			getSupportFragmentManager().beginTransaction()
					.add(nexus.appui.R.id.fragment_details,mSearchFragment, "DialPadSearchFragment")
					.commit();
		}

		mSlideIn = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_in_bottom);
		mSlideOut = AnimationUtils.loadAnimation(this, R.anim.dialpad_slide_out_bottom);

		mSlideIn.setInterpolator(AnimUtils.INSTANCE.getEASE_IN());
		mSlideOut.setInterpolator(AnimUtils.INSTANCE.getEASE_OUT());

		// Only the slide-out animation has a listener, which commits the fragment hide when the
		// animation ends.
		mSlideOut.setAnimationListener(mSlideOutListener);

		mSearchViewContainer.setBackgroundColor(theme.getColor ("key_blockView"));
		mSearchView.setTextColor(theme.getColor ("key_rowTextBlack"));
		mSearchView.setBackgroundColor(theme.getColor ("key_blockView"));

		ImageView mSearchBackButton =(ImageView )mSearchViewContainer.findViewById(R.id.search_back_button);
		mSearchBackButton.setColorFilter(theme.getColor ("key_primaryColor"), PorterDuff.Mode.SRC_IN);

		ImageView mSearchCloseButton =(ImageView )mSearchViewContainer.findViewById(R.id.search_close_button);
		mSearchCloseButton.setColorFilter(theme.getColor ("key_primaryColor"), PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is set again on every resume because onPause removes it when it cuts an
		// animation short.
		mSlideOut.setAnimationListener(mSlideOutListener);

		// On the first resume, ACTION_OPEN_NUMBER opens the pad without animation and flags the
		// fragment as started from an intent. Any other action slides the pad in. The fragment
		// exists here because the show call just created it.
		if (mFirstLaunch) {
			if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(ACTION_OPEN_NUMBER)) {
				showDialpadFragment(false);
				mDialPadFragment.setStartedFromNewIntent(true);
			} else {
				showDialpadFragment(true);
			}
		} else if (mShowDialpadOnResume) {
			showDialpadFragment(false);
			mShowDialpadOnResume = false;
		}
		mFirstLaunch = false;

		if (mIsRestarting) {
			mIsRestarting = false;
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// A dial pad that is attached while it is not meant to be visible is hidden at once and
		// the floating button is restored. showDialpadFragment sets mIsDialpadShown before its
		// commit, so a fragment it adds is not hidden here.
		if (fragment instanceof DialPadFragment) {
			mDialPadFragment = (DialPadFragment) fragment;
			// Here, we handle the case where the dialpad is dismissed before it is attached.
			if (!mIsDialpadShown && !mShowDialpadOnResume && fabDialPad != null) {
				fabDialPad.setVisibility(View.VISIBLE);
				getSupportFragmentManager().beginTransaction().hide(mDialPadFragment).commit();
			}
		}
	}

	/**
	 * Shows the dialpad fragment
	 */
	private void showDialpadFragment(boolean animate) {
		// Returning early stops a second call from adding another fragment or starting the
		// animation again.
		if (mIsDialpadShown) {
			return;
		}
		fabDialPad.setVisibility(View.GONE);
		mIsDialpadShown = true;
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The first show adds the fragment with a tag, and later shows only un-hide it. The
		// animate flag is read later by onDialpadShown.
		if (mDialPadFragment == null) {
			mDialPadFragment = new DialPadFragment();
			ft.add(nexus.appui.R.id.fragment_details, mDialPadFragment, "DialPadFragment");
		} else {
			ft.show(mDialPadFragment);
		}
		mDialPadFragment.setAnimate(animate);
		ft.commit();
		mActionBarController.onDialpadUp();
	}


	public void hideDialpadFragment(boolean animate, boolean clearDialpad) {
		// With no dial pad view yet, the call falls back to the default back handling.
		if (mDialPadFragment == null || mDialPadFragment.getView() == null) {
			super.onBackPressed();
			return;
		}
		// Digits are cleared even when the pad is already hidden, because this step runs before
		// the shown check.
		if (clearDialpad) {
			// Temporarily disable accessibility when we clear the dialpad, since it should be
			// invisible and should not announce anything.
			mDialPadFragment.getDigitsWidget().setImportantForAccessibility(
					View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			mDialPadFragment.clearDialPad();
			mDialPadFragment.getDigitsWidget().setImportantForAccessibility(
					View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		}
		if (!mIsDialpadShown) {
			return;
		}
		mIsDialpadShown = false;
		mDialPadFragment.setAnimate(animate);
		updateSearchFragmentPosition();
		// An animated hide leaves the fragment transaction to mSlideOutListener, and a hide
		// without animation commits it at once.
		if (animate) {
			mDialPadFragment.getView().startAnimation(mSlideOut);
		} else {
			commitDialPadFragmentHide();
		}
		mActionBarController.onDialpadDown();
	}

	/**
	 *  Update the search fragment's list position if it is visible.
	 */
	private void updateSearchFragmentPosition() {
		if (mSearchFragment != null && mSearchFragment.isVisible()) {
			mSearchFragment.updatePosition(true);
		}
	}

	AnimationListenerAdapter mSlideOutListener = new AnimationListenerAdapter() {
		@Override
		public void onAnimationEnd(Animation animation) {
			Log.d(TAG, "onAnimationEnd : hidding");
			commitDialPadFragmentHide();
		}
	};

	private void commitDialPadFragmentHide() {
		// The isHidden guard keeps a second call from repeating the work, since both onPause and
		// the animation listener can call this method.
		if (mDialPadFragment != null && !mDialPadFragment.isHidden()) {
			try {
				final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(mDialPadFragment);
				ft.commit();
				fabDialPad.setVisibility(View.VISIBLE);
				// The activity finishes if the digits are empty or no query change was ever
				// reported. For example, a user who types 12 and then closes the pad stays on the
				// search list, while one who opens and closes the pad without typing exits.
				if (mDialPadFragment.getDigitsWidget().getText().length() == 0 || !dialpadQueryChanged) {
					finish();
				}
			} catch (Exception e) {
				finish();
			}
		}

	}

	/**
	 * Uses the animate flag set when the pad was shown: it either slides the view in or sets its Y
	 * fraction to 0.
	 */
	public void onDialpadShown() {
		if (mDialPadFragment.getAnimate()) {
			mDialPadFragment.getView().startAnimation(mSlideIn);
		} else {
			mDialPadFragment.setYFraction(0);
		}
		updateSearchFragmentPosition();
	}

	private EditText mSearchView;
	private boolean dialpadQueryChanged = false;
	private ActionBarController mActionBarController;

	@Override
	public void onDialPadQueryChanged(String query) {
		// Set on every change, including a change to empty. Only commitDialPadFragmentHide reads
		// it.
		dialpadQueryChanged = true;

		// The text is set only when it differs, so the field is not rewritten with the same value.
		if (!TextUtils.equals(mSearchView.getText(), query)) {
			mSearchView.setText(query);
		}

		if (mSearchFragment != null && mSearchFragment.isVisible()) {
			mSearchFragment.search(query);
		}

		// Drops a single leading plus, so +4471 becomes 4471.
		String number = query.startsWith("+") ? query.substring(1) : query;
		onPostGetRateEvent(number);
	}

	// Hook called with the current number (without a leading '+'); does nothing here.
	public void onPostGetRateEvent (String query) {

	}

	@Override
	public void onListFragmentScrollStateChange(int scrollState) {
		// Any scroll-state change in the result list hides the pad with animation and keeps the
		// digits.
		hideDialpadFragment(true, false);
	}

	@Override
	public boolean onDialPadSpacerTouchWithEmptyQuery() {
		// A tap on the spacer with an empty query hides the pad with animation and clears it. The
		// method always returns true.
		hideDialpadFragment(true, true);
		return true;
	}

	@Override
	protected void onPause() {
		// If the slide-out animation is still running, complete the hide now without
		// waiting for its listener.
		if (mSlideOut.hasStarted() && !mSlideOut.hasEnded()) {
			mSlideOut.setAnimationListener(null);
			commitDialPadFragmentHide();
		}
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mIsRestarting = true;
	}

	@Override
	public void onBackPressed() {
		// The first back press closes the dial pad, and the next one performs the default back
		// action.
		if (mIsDialpadShown) {
			hideDialpadFragment(true, false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean isInSearchUi() {
		// Always true, so the action bar controller always treats the activity as being in search
		// mode.
		return true;
	}

	@Override
	public boolean hasSearchQuery() {
		// True when the dial pad's digits field holds any text.
		return !TextUtils.isEmpty(mDialPadFragment.getDigitsWidget().getText().toString());
	}

	@Override
	public boolean shouldShowActionBar() {
		return true;
	}

	@Override
	public int getActionBarHeight() {
		return getResources().getDimensionPixelSize(R.dimen.action_bar_height_large);
	}


	@Override
	public boolean isActionBarShowing() {
		return mActionBarController.isActionBarShowing();
	}

	@Override
	public boolean isDialPadShown() {
		return mIsDialpadShown;
	}

	@Override
	public int getDialPadHeight() {
		// Returns 0 until the dial pad fragment exists.
		if (mDialPadFragment != null) {
			return mDialPadFragment.getDialPadHeight();
		}
		return 0;
	}

	@Override
	public int getActionBarHideOffset() {
		return getSupportActionBar().getHideOffset();
	}

	@Override
	public void setActionBarHideOffset(int offset) {

	}


	@Override
	public String getSelectedPlanId() {
		// Delegates to the dial pad fragment, which must already exist.
		return mDialPadFragment.getSelectedPlanId();
	}

	@Override
	public void numberSelected(String currentNumber) {
		mDialPadFragment.numberSelected(currentNumber);
	}

}
