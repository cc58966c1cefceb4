/*
 * Builds a clickable settings-style row with an icon, a name that fills the middle, and a hidden
 * done-mark at the end. The two-argument constructor can turn off the theme tint on the icon, for
 * images that must keep their own colors. The owner sets the image and text and toggles check
 * visibility for the chosen option.
 */
package us.jalrelin.app.ui.widgets.rows;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.R;
import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;

import us.jalrelin.app.utils.AndroidUtils;
import us.jalrelin.app.utils.AppUtils;

/**
 * There is no constructor taking an AttributeSet, so this view can only be created from code and
 * not from XML layouts.
 */
@SuppressLint("ViewConstructor")
public class RowPrivacy extends LinearLayout {

    public ImageView image;
    public TextView tvName;
    public ImageView check;

    /**
     * Defaults to true, so the one-argument constructor always tints the icon.
     */
    private boolean setIconColor = true;

    public RowPrivacy(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public RowPrivacy(Context ctx, boolean setIconColor) {
        super(ctx);
        // Must be assigned before init, because init reads it when deciding whether to tint the
        // icon.
        this.setIconColor = setIconColor;
        init(ctx);
    }

    void init(Context ctx) {
        int padding = AndroidUtils.dp(20);

        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setPadding(padding, AndroidUtils.dp(5), padding, AndroidUtils.dp(5));
        setBackgroundResource(ViewUtils.selectableResId(ctx));

        image = new ImageView(ctx);
        addView(image, ViewUtils.linearParams(45, 45));
        image.setPadding(AndroidUtils.dp(10), AndroidUtils.dp(10), AndroidUtils.dp(10), AndroidUtils.dp(10));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // SRC_IN repaints the icon's non-transparent pixels in the primary color and keeps their
        // transparency.
        if (setIconColor)
            image.setColorFilter(Theme.INSTANCE.getColor("key_primaryColor"), PorterDuff.Mode.SRC_IN);

        tvName = new TextView(ctx);
        // Zero width with weight 1 makes the name take the space between the icon and the check.
        addView(tvName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvName.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        tvName.setTypeface(AppUtils.getFont());
        tvName.setPadding(AndroidUtils.dp(5), 0, 0, 0);
        // A 35dp minimum height keeps rows even when the name is short.
        tvName.setMinHeight((int) AppUtils.convertDpToPixel(35, ctx));
        tvName.setGravity(Gravity.CENTER_VERTICAL);

        check = new ImageView(ctx);
        addView(check, new LayoutParams(AndroidUtils.dp(20), AndroidUtils.dp(20)));
        check.setColorFilter(Theme.INSTANCE.getColor("key_primaryColor"), PorterDuff.Mode.SRC_IN);
        check.setImageResource(R.drawable.ic_done);
        // Starts hidden; the owner shows it for the selected row.
        check.setVisibility(View.GONE);
    }
}
