package nexus.call.ui.dialpad.views;

import android.animation.ValueAnimator;
import android.os.Bundle;

/**
 * Controls the visibility of the search box and slides the action bar depending on the
 * dialpad's state.
 */
public class ActionBarController {
  public static final String TAG = "ActionBarController";

  private static final String KEY_IS_SLID_UP = "key_actionbar_is_slid_up";
  private static final String KEY_IS_FADED_OUT = "key_actionbar_is_faded_out";
  private static final String KEY_IS_EXPANDED = "key_actionbar_is_expanded";

  /** Whether the action bar is currently hidden by its full height. */
  private boolean mIsActionBarSlidUp;

  private ActivityUi mActivityUi;
  private SearchEditTextLayout mSearchBox;

  /**
   * Both end and cancel snap the bar fully up without animation, so a fade that gets interrupted
   * still leaves the action bar hidden.
   */
  private final AnimUtils.AnimationCallback mFadeOutCallback = new AnimUtils.AnimationCallback() {

    @Override
    public void onAnimationEnd() {
      slideActionBar(true, false /* animate */);
    }

    @Override
    public void onAnimationCancel() {
      slideActionBar(true, false /* animate */);
    }
  };

  /**
   * Controller constructor. Requires an implementation of the ActionBarController class's ActivityUi
   * interface to provide ways of interacting with the hosting Activity.
   */
  public ActionBarController(ActivityUi activityUi, SearchEditTextLayout searchBox) {
    mActivityUi = activityUi;
    mSearchBox = searchBox;
  }

  public boolean isActionBarShowing() {
    // The bar counts as showing only when it is not slid up and the search box has not faded out.
    return !mIsActionBarSlidUp && !mSearchBox.isFadedOut();
  }

  /** Shows the search box again once the dialpad goes down. */
  public void onDialpadDown() {
    if (mActivityUi.isInSearchUi()) {
      if (mActivityUi.hasSearchQuery()) {
        // Make sure the search box is visible, and is sliding down.
        if (mSearchBox.isFadedOut()) {
          mSearchBox.setVisible(true);
        }
        if (!mSearchBox.isExpanded()) {
          mSearchBox.expand(false, false);
        }
        slideActionBar(false /* slideUp */, true /* animate */);
      } else {
        // Make sure the search box is fading in.
        mSearchBox.fadeIn();
      }
    }
  }

  /** Hides the action bar or fades out the search box once the dialpad comes up. */
  public void onDialpadUp() {
    if (mActivityUi.isInSearchUi()) {
      // In the search UI, slide the action bar up.
      slideActionBar(true /* slideUp */, true /* animate */);
    } else {
      // Begin to fade out the search box.
      mSearchBox.fadeOut(mFadeOutCallback);
    }
  }

  public void slideActionBar(boolean slideUp, boolean animate) {
    if (animate) {
      ValueAnimator animator;
      if (slideUp) {
        // The animated fraction runs from 0 to 1 when sliding up. Each frame multiplies it by the
        // current bar height: a height of 56 at 0.5 gives an offset of 28.
        animator = ValueAnimator.ofFloat(0f, 1f);
      } else {
        animator = ValueAnimator.ofFloat(1f, 0f);
      }
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float value = (Float) animation.getAnimatedValue();
          setHideOffset((int) (mActivityUi.getActionBarHeight() * value));
        }
      });
      animator.start();
    } else {
      setHideOffset(slideUp ? mActivityUi.getActionBarHeight() : 0);
    }

    // This records the target at once. During an animation, every frame's setHideOffset call
    // overwrites the flag, so it reads true again only when a frame reaches the full height.
    mIsActionBarSlidUp = slideUp;
  }

  public void setAlpha(float alphaValue) {
    mSearchBox.animate().alpha(alphaValue).start();
  }

  public void setHideOffset(int offset) {
    // Only an offset at or beyond the full height counts as slid up. A partial offset reads as not
    // slid up.
    mIsActionBarSlidUp = (offset >= mActivityUi.getActionBarHeight());
    mActivityUi.setActionBarHideOffset(offset);
  }

  public void saveInstanceState(Bundle outState) {
    outState.putBoolean(KEY_IS_SLID_UP, mIsActionBarSlidUp);
    outState.putBoolean(KEY_IS_FADED_OUT, mSearchBox.isFadedOut());
    outState.putBoolean(KEY_IS_EXPANDED, mSearchBox.isExpanded());
  }

  /** Restores the saved instance state. */
  public void restoreInstanceState(Bundle inState) {
    // Bundle.getBoolean returns false for a missing key, so a bundle without these keys restores
    // everything as shown and collapsed.
    mIsActionBarSlidUp = inState.getBoolean(KEY_IS_SLID_UP);
    boolean isSearchBoxFadedOut = inState.getBoolean(KEY_IS_FADED_OUT);

    // Restore the state of the search box.
    if (isSearchBoxFadedOut) {
      // setVisible is called only when the current state differs from the saved one.
      if (!mSearchBox.isFadedOut()) {
        mSearchBox.setVisible(false);
      }
    } else {
      if (mSearchBox.isFadedOut()) {
        mSearchBox.setVisible(true);
      }
    }
    boolean isSearchBoxExpanded = inState.getBoolean(KEY_IS_EXPANDED);
    if (isSearchBoxExpanded) {
      if (!mSearchBox.isExpanded()) {
        mSearchBox.expand(false, false /* animate */);
      }
    } else {
      mSearchBox.isExpanded();
    }
  }

  public interface ActivityUi {
    boolean isInSearchUi();

    boolean hasSearchQuery();

    boolean shouldShowActionBar();

    int getActionBarHideOffset();

    void setActionBarHideOffset(int offset);

    int getActionBarHeight();
  }
}
