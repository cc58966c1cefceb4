/*
 * Builds a clickable list row with a name label that takes the free width and a themed done-mark
 * at the end. The mark starts hidden; the owner toggles check visibility to show which row is
 * selected.
 */
package us.jalrelin.app.ui.widgets.rows;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class RowNameWithCheck extends LinearLayout {

    public TextView tvName;
    public ImageView check;

    public RowNameWithCheck(Context ctx) {
        super(ctx);
        init(ctx);
    }

    /**
     * Suppresses the lint warning about touch handling on a view set clickable without an
     * accessibility override.
     */
    @SuppressLint("ClickableViewAccessibility")
    void init(Context ctx) {
        int padding = AndroidUtils.dp(10);
        int textPadding = AndroidUtils.dp(20);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(textPadding, 0, textPadding, 0);
        setGravity(Gravity.CENTER_VERTICAL);
        // A selectable ripple background combined with setClickable gives touch feedback for the
        // whole row.
        setBackgroundResource(ViewUtils.selectableResId(ctx));
        setClickable(true);
        setLayoutParams(ViewUtils.linearMatchWrap());

        tvName = new TextView(ctx);
        // Zero width with weight 1 lets the name take all space not used by the check icon,
        // pushing the icon to the end.
        addView(tvName , ViewUtils.linearParams(0, -2, 1f));
        tvName.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        // A 50dp minimum height keeps the row height steady for short or empty names.
        tvName.setMinHeight(AndroidUtils.dp(50));
        tvName.setGravity(Gravity.CENTER_VERTICAL);

        tvName.setPadding(0, 0, padding,0);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        check = new ImageView(ctx);
        addView(check, ViewUtils.linearParams(20, 20));
        check.setColorFilter(Theme.INSTANCE.getColor("key_primaryColor"));
        check.setImageResource(R.drawable.ic_done);
        // GONE, so an unselected row gives the name the full width.
        check.setVisibility(View.GONE);
    }
}
