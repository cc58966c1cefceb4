/*
 * Builds a clickable list row in code: a small grey circular dot followed by a text label that
 * fills the rest of the width. All views are created in init, which every constructor calls, and
 * callers set the label through the public nameTv.
 */
package us.jalrelin.app.ui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;
import nexus.chatui.widgets.chat.ChatTextView;

import us.jalrelin.app.utils.AndroidUtils;
import us.jalrelin.app.utils.AppUtils;

public class RowTextWithDot extends LinearLayout {
    /**
     * Holds a ChatTextView; callers set its text directly.
     */
    public TextView nameTv;

    public RowTextWithDot(Context context) {
        super(context);
        init(context);
    }

    public RowTextWithDot(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowTextWithDot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    void init(Context ctx) {
        int p10 = AndroidUtils.dp(10f);
        setLayoutParams(new LayoutParams(-1, -2));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        // Horizontal padding comes from ViewUtils.getCardMargin, and vertical padding is 5dp on
        // each side.
        setPadding(ViewUtils.getCardMargin(), AndroidUtils.dp(5f), ViewUtils.getCardMargin(), AndroidUtils.dp(5f));
        setBackgroundResource(ViewUtils.selectableResId(ctx));

        View dot = new View(ctx);
        // The dot is a plain View sized by ViewUtils.linearParams(5, 5), and its only content is
        // the circle drawable set as its background.
        addView(dot, ViewUtils.linearParams(5, 5));
        dot.setBackground(ViewUtils.getCircle(Theme.INSTANCE.getColor("key_greyColor")));

        nameTv = new ChatTextView(ctx);
        // Zero width with weight 1 lets the label take all the width after the dot.
        addView(nameTv, ViewUtils.linearParams(0, -2, 1.f));
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameTv.setTextColor(Theme.INSTANCE.getColor("key_greyColor"));
        nameTv.setTypeface(AppUtils.getFont());
        // The 10dp left padding is the gap between the dot and the text.
        nameTv.setPadding(p10, 0, 0, 0);
        nameTv.setGravity(Gravity.CENTER_VERTICAL);
    }

}
