/*
 * Builds one keypad cell: a bold digit above a smaller grey letter line, centered in the cell. The
 * keypad fills numberTv and symbolTv after construction and puts its click listener on this outer
 * frame.
 */
package us.jalrelin.app.ui.widgets.rows;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;

import us.jalrelin.app.utils.AndroidUtils;
import us.jalrelin.app.utils.AppUtils;

public class RowPassCode extends FrameLayout {
    public TextView numberTv;
    public TextView symbolTv;

    public RowPassCode(@NonNull Context ctx) {
        super(ctx);
        init(ctx);
    }

    void init(Context ctx) {
        int padding = AndroidUtils.dp(5);
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        // The content is wrap-sized and centered, so the borderless ripple hugs the digit block
        // and not the whole cell.
        this.addView(content, ViewUtils.frameWrapWrap(Gravity.CENTER));
        content.setBackgroundResource(ViewUtils.selectableBorderlessId(ctx));
        content.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The 5dp padding gives the ripple some room around the text.
        content.setPadding(padding, padding, padding, padding);

        numberTv = new TextView(ctx);
        content.addView(numberTv, ViewUtils.linearWrapWrap());
        numberTv.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        numberTv.setTypeface(AppUtils.getFont(), Typeface.BOLD);
        numberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);

        symbolTv = new TextView(ctx);
        // Added after numberTv, so it sits below the digit; it stays empty for keys with no
        // letters, such as 1.
        content.addView(symbolTv, ViewUtils.linearWrapWrap());
        symbolTv.setTextColor(Theme.INSTANCE.getColor("key_greyColor"));
        symbolTv.setTypeface(AppUtils.getFont());
        symbolTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    }
}
