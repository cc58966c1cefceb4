/*
 * Builds a clickable list row in code: a tinted square icon on the left, and beside it a vertical
 * column with a name line above a smaller secondary line. Each of the three constructors runs init
 * once. init creates the children and exposes them through public fields, so callers set the image
 * and text directly.
 */
package nexus.chatui.widgets.rows;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;

public class RowAddressItem extends LinearLayout {

    public ImageView icon;
    public TextView nameTv;
    public TextView addresTv;

    public RowAddressItem(Context context) {
        super(context);
        init(context);
    }

    public RowAddressItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowAddressItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx){
        // The row fills the parent's width and wraps its height, because -1 and -2 are the
        // MATCH_PARENT and WRAP_CONTENT constants.
        setLayoutParams(new LayoutParams(-1,-2));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setPadding(Theme.dp(5),0,Theme.dp(5),0);
        // The selectable background resource gives touch feedback to match the setClickable call
        // above.
        setBackgroundResource(ViewUtils.selectableResId(ctx));
        Typeface typeface = Theme.font_2;

        icon = new ImageView(ctx);
        addView(icon, new LayoutParams(Theme.dp(50), Theme.dp(50)));
        icon.setPadding(Theme.dp(10),0,Theme.dp(10),0);
        // SRC_IN keeps the icon's own alpha shape but replaces its colors with the theme grey, so
        // any drawable set later draws in a single color.
        icon.setColorFilter(Theme.INSTANCE.getColor("key_greyColor"), PorterDuff.Mode.SRC_IN);

        LinearLayout txtLyt = new LinearLayout(ctx);
        txtLyt.setOrientation(VERTICAL);
        txtLyt.setGravity(Gravity.CENTER_VERTICAL);
        // Match-parent width here takes whatever horizontal space is left after the fixed-size
        // icon.
        addView(txtLyt, -1, -2);

        nameTv = new TextView(ctx);
        txtLyt.addView(nameTv, -2, -2);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        nameTv.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        nameTv.setSingleLine(true);
        // Both text lines stay on one line and end long values with an ellipsis, so the row height
        // does not grow with the content.
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        nameTv.setTypeface(typeface);

        addresTv = new TextView(ctx);
        txtLyt.addView(addresTv, -2, -2);
        addresTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        addresTv.setSingleLine(true);
        addresTv.setEllipsize(TextUtils.TruncateAt.END);
        addresTv.setTextColor(Theme.INSTANCE.getColor("key_textSecondaryColor"));
        addresTv.setTypeface(typeface);
    }
}
