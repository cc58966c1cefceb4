/*
 * Builds a tab header in code: a bold, upper-cased title centered in a fixed-height bar, followed
 * by a small counter badge that starts hidden. init runs from every constructor and publishes the
 * title and counter as public fields. Callers set their text and make the counter visible when
 * needed.
 */
package nexus.chatui.widgets.rows;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;
import nexus.chatui.utils.ChatUiUtils;

public class RowBadgeTab extends RelativeLayout {
    public TextView tabCounter;
    public TextView tabTitle;

    public RowBadgeTab(Context context) {
        super(context);
        init(context);
    }

    public RowBadgeTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowBadgeTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx){
        // The bar takes the full width and a fixed Theme.dp(48) height, whatever its content.
        setLayoutParams(new LayoutParams(-1, Theme.dp(48)));
        Typeface typeface = Theme.font_2;

        LinearLayout linearLyt = new LinearLayout(ctx);
        RelativeLayout.LayoutParams lLp = new LayoutParams(-1,-1);
        // The inner row fills the whole bar and centers its children as a group. When the counter
        // appears, the title shifts left by half the counter's width plus its margins.
        lLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        addView(linearLyt, lLp);
        linearLyt.setGravity(Gravity.CENTER);
        linearLyt.setOrientation(LinearLayout.HORIZONTAL);

        tabTitle = new TextView(ctx);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-2,-2);
        titleLp.gravity = Gravity.CENTER;

        linearLyt.addView(tabTitle, titleLp);
        tabTitle.setGravity(Gravity.CENTER);
        tabTitle.setAllCaps(true);
        tabTitle.setTypeface(typeface, Typeface.BOLD);
        // The text color comes from ChatUiUtils.badgeTabSelector, built from the default and
        // selected badge theme colors.
        tabTitle.setTextColor(ChatUiUtils.badgeTabSelector(
                Theme.INSTANCE.getColor("key_badgeDefault"),
                Theme.INSTANCE.getColor("key_badgeSelect")));
        tabTitle.setVisibility(VISIBLE);
        // Text sizes are given in raw pixels taken from Theme.dp rather than SP, so they do not
        // follow the system font scale.
        tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.dp(14));

        tabCounter = new TextView(ctx);
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(-2, Theme.dp(20));
        countLp.gravity = Gravity.CENTER;
        countLp.setMargins(Theme.dp(4),0,Theme.dp(4), 0);

        linearLyt.addView(tabCounter, countLp);
        tabCounter.setGravity(Gravity.CENTER);
        // A minimum width equal to the fixed height keeps a one-digit count square. Longer counts
        // widen the view and the background drawn behind it.
        tabCounter.setMinimumWidth(Theme.dp(20));
        tabCounter.setTypeface(typeface);
        tabCounter.setTextColor(Theme.INSTANCE.getColor("key_tabCounterText"));
        // The counter uses GONE rather than INVISIBLE, so a hidden counter takes no space and the
        // title stays centered alone.
        tabCounter.setVisibility(GONE);
        tabCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, Theme.dp(10));
        tabCounter.setBackground(ViewUtils.getCircle(Theme.INSTANCE.getColor("key_tabCounter")));
    }

}
