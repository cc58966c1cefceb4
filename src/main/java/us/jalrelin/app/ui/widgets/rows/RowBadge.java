/*
 * Draws a small counter badge: a TextView with a colored round background, nested in a slightly
 * larger round frame that acts as a border ring. setCount formats the number and picks the colors,
 * and since it resets the theme colors on every call, a badge reused for a new count never keeps
 * the red zero styling from an earlier call.
 */
package us.jalrelin.app.ui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;

import us.jalrelin.app.R;
import us.jalrelin.app.utils.AndroidUtils;
import us.jalrelin.app.utils.AppUtils;

public class RowBadge extends FrameLayout {

    public TextView tvCount;

    public RowBadge(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public RowBadge(@NonNull Context ctx, @Nullable AttributeSet attr) {
        super(ctx, attr);
        init(ctx);
    }


    public RowBadge(@NonNull Context ctx, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        init(ctx);
    }

    void init(Context ctx) {
        // Fills the parent, so the badge is positioned through its own gravity and margins and not
        // by its size.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT ,FrameLayout.LayoutParams.MATCH_PARENT));
        int padding = AndroidUtils.dp(2);
        FrameLayout bg = new FrameLayout(ctx);
        bg.setBackground(ViewUtils.getCircle(Theme.INSTANCE.getColor("key_blockView")));
        // The 2dp padding around the counter lets the outer circle show as a ring around it.
        bg.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams bgLp = ViewUtils.frameWrapWrap();
        bgLp.gravity = Gravity.CENTER_HORIZONTAL;
        // The badge is centered horizontally, then nudged 20dp toward the start and 2dp down.
        bgLp.setMargins(AndroidUtils.dp(20), AndroidUtils.dp(2), 0, 0);
        addView(bg,bgLp);

        tvCount = new TextView(ctx);
        tvCount.setGravity(Gravity.CENTER);
        // Minimum width 20dp plus a fixed 20dp height keeps one- and two-digit counts circular;
        // longer text widens the shape.
        tvCount.setMinimumWidth(AndroidUtils.dp(20));
        tvCount.setTypeface(AppUtils.getFont());
        tvCount.setTextColor(Theme.INSTANCE.getColor("key_tabCounterText"));
        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tvCount.setBackground(ViewUtils.getCircle(Theme.INSTANCE.getColor("key_tabCounter")));
        bg.addView(tvCount,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT ,AndroidUtils.dp(20)));
    }

    /**
     * Counts above 999 show "999+", so 1500 displays "999+" and 42 displays "42". Zero switches
     * both the text and the background to red_color, and negative numbers fall into the plain
     * branch and print as they are. Returns this for chaining.
     */
    public RowBadge setCount(int count) {
        tvCount.setTextColor(Theme.INSTANCE.getColor("key_tabCounterText"));
        tvCount.setBackground(ViewUtils.getCircle(Theme.INSTANCE.getColor("key_tabCounter")));
        if(count > 999) {
            tvCount.setText("999+");
        } else {
            if(count == 0) {
                tvCount.setTextColor(getResources().getColor(R.color.red_color));
                tvCount.setBackground(ViewUtils.getCircle(getResources().getColor(R.color.red_color)));
            }
            tvCount.setText(String.valueOf(count));
        }
        return this;
    }
}
