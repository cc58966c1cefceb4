/*
 * Builds a clickable row with a name at the start and a check mark at the end that starts hidden.
 * Callers set the text and switch the check's visibility to mark the selected row.
 */
package nexus.chatui.widgets.rows;

import static nexus.appui.Theme.dp;
import static nexus.appui.utils.ViewUtils.linearMatchWrap;
import static nexus.appui.utils.ViewUtils.linearParams;
import static nexus.appui.utils.ViewUtils.selectableResId;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.chatui.R;

public class RowNameWithCheck extends LinearLayout {
    public TextView tvName;
    public ImageView check;
    /**
     * Only a Context constructor exists, so the row must be created in code; layout inflation
     * needs a constructor that takes an AttributeSet.
     */
    public RowNameWithCheck(Context context) {
        super(context);
        init(context);
    }

    void init(Context ctx){
        final int margin10 = dp(10);
        final int margin20 = dp(20);
        final Theme theme = Theme.INSTANCE;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(margin20,0,margin20,0);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(selectableResId(ctx));
        setClickable(true);
        setLayoutParams(linearMatchWrap());
        tvName = new TextView(ctx);
        // Zero width with weight 1 lets the name take all the space the check leaves, and the
        // name's 50dp minimum height sets the row's height even for short text.
        addView(tvName,linearParams(0,-2,1));
        tvName.setTextColor(theme.getColor("key_rowTextBlack"));
        tvName.setMinHeight(dp(50));
        tvName.setGravity(Gravity.CENTER_VERTICAL);
        tvName.setPadding(0,0,margin10,0);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

        check = new ImageView(ctx);
        addView(check, linearParams(20,20));
        check.setColorFilter(theme.getColor("key_primaryColor"));
        check.setImageResource(R.drawable.ic_done_black_24dp);
        // GONE rather than INVISIBLE, so while hidden the check takes no width and the name
        // reaches the end padding.
        check.setVisibility(GONE);

    }
}
