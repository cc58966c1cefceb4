/*
 * Draws a square color swatch as an elevated card with 5dp margins; callers set its color through
 * setBackgroundColor.
 */
package us.jalrelin.app.ui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import nexus.appui.utils.ViewUtils;

import us.jalrelin.app.utils.AndroidUtils;

public class RowColorItem extends CardView {

    public RowColorItem(@NonNull Context ctx) {
        super(ctx);
        init(ctx);
    }

    public RowColorItem(@NonNull Context ctx, @Nullable AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public RowColorItem(@NonNull Context ctx, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        init(ctx);
    }

    // Uses the width spec for both dimensions to keep the item square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    void init(Context ctx) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // These are FrameLayout params, so the 5dp margins only apply when the parent is a
        // FrameLayout.
        lp.setMargins(AndroidUtils.dp(5), AndroidUtils.dp(5), AndroidUtils.dp(5), AndroidUtils.dp(5));
        setCardElevation(AndroidUtils.dp(1));
        setLayoutParams(lp);
    }

    /**
     * Replaces a flat color fill with the drawable ViewUtils.getRect builds from the color and a
     * 10dp value, so every caller setting a swatch color gets that drawable.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackground(ViewUtils.getRect(color, AndroidUtils.dp(10)));
    }
}
