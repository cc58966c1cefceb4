/*
 * Builds a fixed, clickable list row in code: a 30 dp avatar, then a dark name label, then a grey
 * label that takes the remaining width. Every constructor funnels into init, so rows inflated from
 * XML and rows created in code get the same children and styling. Callers fill the public fields
 * directly after construction.
 */
package nexus.chatui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;
import nexus.chatui.R;
import nexus.chatui.widgets.chat.ChatTextView;

public class RowUserNameItem extends LinearLayout {

    public ImageView avatar;

    public TextView nameTv;
    public TextView userNameTv;

    public RowUserNameItem(Context context) {
        super(context);
        init(context);
    }

    public RowUserNameItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowUserNameItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx) {

        setBackgroundResource(ViewUtils.selectableResId(ctx));
        setMinimumHeight(Theme.dp(44));
        // Rows added by a parent without explicit params keep these; a parent that passes its own
        // params replaces them.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setPadding(Theme.dp(20), Theme.dp(5), Theme.dp(20), Theme.dp(5));

        avatar = new ImageView(ctx);
        // Fixed 30 dp square, set non-clickable so taps on it go to the row and its selectable
        // background.
        addView(avatar, Theme.dp(30), Theme.dp(30));
        avatar.setClickable(false);

        avatar.setImageResource(R.drawable.ic_avatar);


        nameTv = new ChatTextView(ctx);
        // The name only wraps its text, while the username below gets weight 1, so any leftover
        // width in the row goes to the username label.
        addView(nameTv, ViewUtils.linearWrapWrap());
        nameTv.setLines(1);
        nameTv.setPadding(Theme.dp(10), 0, Theme.dp(5), 0);
        nameTv.setMaxLines(1);
        nameTv.setSingleLine(true);
        nameTv.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        userNameTv = new ChatTextView(ctx);
        addView(userNameTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
        userNameTv.setLines(1);
        userNameTv.setPadding(Theme.dp(5), 0, Theme.dp(5), 0);
        userNameTv.setMaxLines(1);
        userNameTv.setSingleLine(true);
        userNameTv.setTextColor(Theme.INSTANCE.getColor("key_greyColor"));
        userNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

    }


}
