/*
 * Builds a compact horizontal pair of 12sp texts: a name sized to its content and a value that
 * takes the remaining width, aligned to the end. Both use the theme's row text colour, and callers
 * set the text through nameTv and valueTv.
 */
package nexus.chatui.widgets.rows;

import static nexus.appui.utils.ViewUtils.linearParams;
import static nexus.appui.utils.ViewUtils.linearWrapWrap;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;

public class RowTextWithValue extends LinearLayout {
    public TextView valueTv;
    public TextView nameTv;
    public RowTextWithValue(Context context) {
        super(context);
        init(context);
    }


    public RowTextWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public RowTextWithValue(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init( Context ctx){
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        nameTv=new TextView(ctx);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        nameTv.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        addView(nameTv,linearWrapWrap());
        valueTv=new TextView(ctx);
        valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        valueTv.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        valueTv.setGravity(Gravity.END);
        // Zero width with weight 1 gives the value all the width the name leaves, so end gravity
        // pushes its text to the row's far edge.
        addView(valueTv,linearParams(0,-2,1));

    }
}
