/*
 * Builds a clickable menu row: a tinted icon on a getRect background, followed by a column with a
 * single-line title above a smaller grey description. Callers fill image, nameTv and descTv
 * through the public fields after construction.
 */
package nexus.chatui.widgets.rows;

import static nexus.appui.Theme.dp;
import static nexus.appui.utils.ViewUtils.getRect;
import static nexus.appui.utils.ViewUtils.linearMatchWrap;
import static nexus.appui.utils.ViewUtils.linearParams;
import static nexus.appui.utils.ViewUtils.selectableResId;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nexus.appui.Theme;
import nexus.chatui.widgets.chat.ChatTextView;

public class RowMenuItem extends LinearLayout {
    public TextView nameTv;
    public TextView descTv;
    public ImageView image;
    public RowMenuItem(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RowMenuItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowMenuItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx){

        final Theme theme = Theme.INSTANCE;
        setLayoutParams(new LayoutParams(-1,-2));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setPadding(dp(20),dp(8),dp(10),dp(8));
        setBackgroundResource(selectableResId(ctx));
        Typeface typeface= Theme.font_2;
        image=new ImageView(ctx);
        image.setPadding(dp(7),0,dp(7),0);
        image.setColorFilter(theme.getColor("key_rowTextBlack"));
        // The colour filter tints only the icon drawable, not this background, which is built from
        // the theme's reaction colour and dp(5).
        image.setBackground(getRect(theme.getColor("key_ReactionEmoji"),dp(5)));
        LayoutParams lp=linearParams(40,40);
        // A 10dp end margin keeps the text column off the icon.
        lp.setMargins(0,0,dp(10),0);
        addView(image,lp);
        LinearLayout linearLayout=new LinearLayout(ctx);
        linearLayout.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the text column all the width that the icon and the row
        // padding leave.
        addView(linearLayout,new LayoutParams(0,-2,1));
        // nameTv is declared as a TextView but built as a ChatTextView, so callers reach only the
        // TextView API through the field unless they cast.
        nameTv=new ChatTextView(ctx);
        linearLayout.addView(nameTv,linearMatchWrap());
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameTv.setTextColor(theme.getColor("key_rowTextBlack"));
        nameTv.setTypeface(typeface);
        nameTv.setSingleLine(true);
        nameTv.setGravity(Gravity.CENTER_VERTICAL);
        descTv=new TextView(ctx);
        // The description wraps its own width instead of filling the column, and its 10dp end
        // padding keeps the text off the row's end.
        linearLayout.addView(descTv,-2,-2);
        descTv.setPadding(0,0,dp(10),0);
        descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        descTv.setTextColor(theme.getColor("key_greyColor"));
        descTv.setTypeface(typeface);
        descTv.setSingleLine(true);



    }
}
