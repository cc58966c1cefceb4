/*
 * Builds a selectable, square grid cell that shows an image, a video-duration strip along the
 * bottom and a check box in the top end corner, and animates a selection state. init creates every
 * child once, and callers then fill imageView, videoTime and the check box through the public
 * fields. setChecked keeps the check box, the cell background and the image scale in step. It
 * shares the animator field with its own listener so that only the latest animation can clear it.
 */
package nexus.chatui.widgets.rows;

import static nexus.appui.Theme.dp;
import static nexus.appui.utils.ViewUtils.frameNoDp;
import static nexus.appui.utils.ViewUtils.frameParams;
import static nexus.appui.utils.ViewUtils.frameWrapWrap;
import static nexus.appui.utils.ViewUtils.selectableResId;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nexus.appui.Theme;
import nexus.appui.utils.CheckBox;
import nexus.chatui.R;

public class RowItemImage extends FrameLayout {
    public ImageView imageView;
    public FrameLayout videoInfo;
    public TextView videoTime;
    public FrameLayout checkFrame;
    public CheckBox checkBox;
    /**
     * Scale animation started by setChecked, or null when none runs. It is cancelled before a new
     * one starts, so two animations never fight over the image scale.
     */
    private AnimatorSet animator;




    public RowItemImage(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RowItemImage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowItemImage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx){

        setPadding(dp(2),dp(2),dp(2),dp(2));
        setBackgroundResource(selectableResId(ctx));
        setClickable(true);
        setFocusable(true);
        final Theme theme = Theme.INSTANCE;
        setLayoutParams(new FrameLayout.LayoutParams(-1, dp(160)));
        imageView = new ImageView(ctx);
        addView(imageView, -1, -1);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        checkFrame = new FrameLayout(ctx);
        addView(checkFrame, frameParams(42, 42, Gravity.TOP | Gravity.END));

        videoInfo = new FrameLayout(ctx);
        // The strip spans the full width, is 16dp tall and is pinned to the bottom; Theme.addTrans
        // makes its primary-colour background translucent.
        addView(videoInfo, frameNoDp(-1, dp(16), Gravity.BOTTOM | Gravity.END));
        videoInfo.setBackgroundColor(Theme.addTrans(theme.getColor("key_primaryColor"), 80));
        videoInfo.setPadding(dp(3), 0, dp(3), 0);

        ImageView cameraIcon = new ImageView(ctx);
        videoInfo.addView(cameraIcon, frameNoDp(-2, -2, Gravity.CENTER_VERTICAL));
        cameraIcon.setColorFilter(Color.WHITE);
        cameraIcon.setImageResource(R.drawable.ic_video_camera);
        videoTime = new TextView(ctx);
        FrameLayout.LayoutParams lp = frameWrapWrap(Gravity.CENTER_VERTICAL);
        // The 24dp start margin leaves room for the camera icon at the strip's start.
        lp.setMargins(dp(24), -1, 0, 0);
        videoInfo.addView(videoTime, lp);
        videoTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        videoTime.setTextColor(Color.WHITE);
        videoTime.setTypeface(Theme.font_2);
        checkBox = new CheckBox(ctx);
        LayoutParams checkBoxLp = frameParams(30, 30, Gravity.RIGHT | Gravity.TOP);
        addView(checkBox, checkBoxLp);
        // checkBoxLp is the same object the check box now holds, so setting its margins after
        // addView still takes effect at the next layout pass.
        checkBoxLp.setMargins(0, dp(4), dp(4), 0);
        checkBox.setSize(30);
        checkBox.setCheckOffset(dp(1));
        checkBox.setDrawBackground(true);
        checkBox.setColor(theme.getColor("key_primaryColor"), Color.WHITE);
        // The check box starts hidden, and nothing in this class makes it visible; callers must do
        // that.
        checkBox.setVisibility(INVISIBLE);


    }
    public void setChecked(final boolean checked, boolean animated) {
        // The check box gets the same animated flag, so it changes in step with the cell.
        checkBox.setChecked(checked,animated);
        // cancel() runs the old set's cancel and end callbacks while animator still points at it.
        // The cancel callback nulls the field, so the end callback then skips its background
        // change.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animated) {
            // When checking, the background colour is set before the image shrinks, so it shows in
            // the margin that the scaled image leaves.
            if(checked)
                setBackgroundColor(Theme.INSTANCE.getColor("key_mainBackground"));
            animator = new AnimatorSet();
            // ofFloat with a single value animates from the current scale, so a reversal part-way
            // starts where the image stands. Checked goes to 0.85 (a 160px-wide image then draws
            // 136px wide) and unchecked goes back to 1.0.
            animator.playTogether(
                    ObjectAnimator.ofFloat(imageView, "scaleX", checked ? 0.85f : 1.0f),
                    ObjectAnimator.ofFloat(imageView, "scaleY", checked ? 0.85f : 1.0f)
            );
            animator.setDuration(200);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The identity check ignores callbacks from a replaced animator, and the
                    // background is cleared only when an unchecking animation runs to its end.
                    if (animator != null && animator.equals(animation)) {
                        animator = null;
                        if(!checked)
                            setBackgroundColor(Color.TRANSPARENT);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (animator != null && animator.equals(animation)) {
                        animator = null;
                    }
                }
            });
            animator.start();
        } else {
            // Without animation, the unchecked state restores the selectable background resource
            // rather than a transparent colour, and the scale jumps straight to its target.
            if (checked)
                setBackgroundColor(Theme.INSTANCE.getColor("key_mainBackground"));
            else
                setBackgroundResource(selectableResId(getContext()));
            imageView.setScaleX(checked ? 0.85f : 1.0f);
            imageView.setScaleY(checked ? 0.85f : 1.0f);
        }
    }

    // Keep the cell square: height follows the width
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
