/*
 * Builds a session list entry: a left column of three stacked lines (version in bold, model, and a
 * grey location) with a time label at the right. All content sits in an inner rootLyt that carries
 * the ripple background. Click listeners are forwarded to rootLyt so taps give ripple feedback on
 * it. Callers fill the public TextViews directly.
 */
package us.jalrelin.app.ui.widgets.rows;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;

import us.jalrelin.app.utils.AndroidUtils;
import us.jalrelin.app.utils.AppUtils;

public class RowSessionItem extends LinearLayout {

    public LinearLayout rootLyt;
    public TextView tvVersion;
    public TextView tvModel;
    public TextView tvLocation;
    public TextView tvTime;

    public RowSessionItem(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public RowSessionItem(@NonNull Context ctx, @Nullable AttributeSet attr) {
        super(ctx, attr);
        init(ctx);
    }

    public RowSessionItem(@NonNull Context ctx, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        init(ctx);
    }

    void init(Context ctx) {
        int padding = AndroidUtils.dp(20);
        int lPadding = AndroidUtils.dp(4);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);

        Typeface typeface = AppUtils.getFont();

        rootLyt = new LinearLayout(ctx);
        // -1, -1 are MATCH_PARENT for both sides, so the inner layout covers the whole row, which
        // must be wrap-content in height.
        this.addView(rootLyt, -1, -1);
        rootLyt.setOrientation(LinearLayout.HORIZONTAL);
        rootLyt.setGravity(Gravity.CENTER_VERTICAL);
        rootLyt.setPadding(padding, lPadding, padding, lPadding);

        LinearLayout linesLyt = new LinearLayout(ctx);
        // The ripple background sits on rootLyt, so click handling has to be on rootLyt too; the
        // override below ensures this.
        rootLyt.setBackgroundResource(ViewUtils.selectableResId(ctx));
        linesLyt.setOrientation(VERTICAL);
        linesLyt.setPadding(0, 0, AndroidUtils.dp(5), 0);
        // Weight 1 lets the text column take the space the time label does not need, keeping the
        // time at the end edge.
        rootLyt.addView(linesLyt, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, 1));

        tvVersion = new TextView(ctx);
        linesLyt.addView(tvVersion, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        tvVersion.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        tvVersion.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvVersion.setTypeface(typeface , Typeface.BOLD);
        // The 4dp bottom padding on the first two lines spaces the three lines apart; the last
        // line needs none.
        tvVersion.setPadding(0, 0, 0, lPadding);

        tvModel = new TextView(ctx);
        linesLyt.addView(tvModel, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        tvModel.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        tvModel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvModel.setTypeface(typeface);
        tvModel.setPadding(0, 0, 0, lPadding);

        tvLocation = new TextView(ctx);
        linesLyt.addView(tvLocation, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        tvLocation.setTextColor(Theme.INSTANCE.getColor("key_greyColor"));
        tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvLocation.setTypeface(typeface);


        tvTime = new TextView(ctx);
        rootLyt.addView(tvTime, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        tvTime.setTextColor(Theme.INSTANCE.getColor("key_primaryColor"));
        // A 12sp size keeps the time smaller than the 16sp text lines.
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvTime.setTypeface(typeface);
    }

    /**
     * Forwards to rootLyt and not to this view, so taps trigger the ripple on rootLyt. Passing
     * null clears the listener there, and the outer layout never gets one of its own.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        rootLyt.setOnClickListener(l);
    }
}
