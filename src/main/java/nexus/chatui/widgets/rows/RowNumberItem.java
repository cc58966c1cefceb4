/*
 * Builds a two-line item with a label above a number in the primary colour. The outer vertical
 * layout only wraps contentLyt, which carries the padding, the selectable background and the click
 * handling. Click listeners therefore belong on contentLyt. Both lines are single-line texts in
 * the theme font.
 */
package nexus.chatui.widgets.rows;

import static nexus.appui.Theme.dp;
import static nexus.appui.utils.ViewUtils.linearMatchWrap;
import static nexus.appui.utils.ViewUtils.selectableResId;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nexus.appui.Theme;

public class RowNumberItem extends LinearLayout {
    public TextView typeTv;
    public TextView numberTv;
    /**
     * Inner container that is the clickable, highlighted part of the row.
     */
    public LinearLayout contentLyt;
    public RowNumberItem(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RowNumberItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowNumberItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx){

        setOrientation(VERTICAL);
        setLayoutParams(linearMatchWrap());
        final Theme theme = Theme.INSTANCE;
        Typeface typeface= Theme.font_2;

        contentLyt=new LinearLayout(ctx);
        contentLyt.setOrientation(VERTICAL);
        contentLyt.setPadding(dp(20),dp(10),dp(20),dp(10));
        contentLyt.setBackgroundResource(selectableResId(ctx));
        // The outer row is never made clickable. Because this clickable child consumes touches
        // that land on it, a listener set on the outer row would not fire for taps on the content.
        contentLyt.setClickable(true);
        contentLyt.setFocusable(true);
        addView(contentLyt,linearMatchWrap());
        typeTv=new TextView(ctx);
        typeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        typeTv.setTextColor(theme.getColor("key_rowTextBlack"));
        typeTv.setSingleLine(true);
        typeTv.setMaxLines(1);
        typeTv.setTypeface(typeface);
        // Both lines match the container's width, and single-line text keeps each line one row
        // tall whatever its length.
        contentLyt.addView(typeTv,-1,-2);
        numberTv=new TextView(ctx);
        numberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        numberTv.setTextColor(theme.getColor("key_primaryColor"));
        numberTv.setSingleLine(true);
        numberTv.setMaxLines(1);
        numberTv.setTypeface(typeface);
        contentLyt.addView(numberTv,-1,-2);
    }
}
