/*
 * Builds a clickable settings-style row with four parts: a small leading image, a weighted name
 * that can render emoji through ChatTextView, a right-aligned value text, and a trailing arrow
 * that starts hidden. init creates the children from every constructor. The setters pass resource
 * ids or strings to the name and value views, and getName reads the name back as plain text.
 */
package nexus.chatui.widgets.rows;

import android.content.Context;
import android.graphics.Typeface;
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

public class RowChatDetailsItem extends LinearLayout {
    public ImageView image;
    public ChatTextView nameTv;
    public TextView valueTv;
    public ImageView arrow;

    public RowChatDetailsItem(Context context) {
        super(context);
        init(context);
    }

    public RowChatDetailsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowChatDetailsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx){
        setLayoutParams(new LayoutParams(-1, -2));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setBackgroundResource(ViewUtils.selectableResId(ctx));

        Typeface typeface = Theme.font_2;
        int pad = Theme.dp(10);
        int margin = Theme.dp(20);

        image = new ImageView(ctx);
        // The image size comes from ViewUtils.linearParams(30,30), with a leading margin of
        // Theme.dp(20).
        LayoutParams imLp = ViewUtils.linearParams(30,30);
        imLp.setMargins(margin, 0,0,0);
        addView(image, imLp);

        LinearLayout line = new LinearLayout(ctx);
        line.setOrientation(HORIZONTAL);
        // Weight 1 lets this inner row take all the width left after the image and the arrow, so
        // the arrow sits at the far end.
        LayoutParams linelp = new LayoutParams(-2,-2, 1f);
        addView(line, linelp);

        nameTv = new ChatTextView(ctx);
        // Zero width with weight 1 makes the name absorb the inner row's leftover space after the
        // wrapped value text, which pushes the value to the right edge.
        LayoutParams lp =  ViewUtils.linearParams(0,-2, 1f);
        lp.setMargins(margin,0,0,0);
        line.addView(nameTv, lp);
        // The emoji size is twice pad, the Theme.dp(10) value.
        nameTv.setEmojiSize(pad * 2);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        nameTv.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        nameTv.setTypeface(typeface);
        // The minimum height sets the row height even when both texts are short.
        nameTv.setMinHeight(Theme.dp(50));
        nameTv.setGravity(Gravity.CENTER_VERTICAL);

        valueTv = new TextView(ctx);
        line.addView(valueTv, -2, -2);
        valueTv.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
        // Right padding of margin keeps the value off the row's end edge while the arrow is
        // hidden.
        valueTv.setPadding(0, 0, margin, 0);
        valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        valueTv.setTextColor(Theme.INSTANCE.getColor("key_textContentColor"));
        valueTv.setTypeface(typeface);

        arrow = new ImageView(ctx);
        LayoutParams arrLp = new LayoutParams(Theme.dp(22),Theme.dp(22));
        arrLp.setMargins(0,0,margin,0);
        addView(arrow, arrLp);
        arrow.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
        arrow.setColorFilter(Theme.INSTANCE.getColor("key_greyColor"));

        // The arrow is GONE by default, so it takes no space until a caller makes it visible.
        arrow.setVisibility(GONE);
    }

    public void setImage(int imageResID) {
        image.setImageResource(imageResID);
    }

    public void setName(int nameResId) {
        nameTv.setText(nameResId);
    }

    public void setName(String name) {
        nameTv.setText(name);
    }

    /**
     * Returns the displayed text as a String, including text that was set from a resource id.
     */
    public String getName() {
        return nameTv.getText().toString();
    }

    public void setText(int valueResId) {
        valueTv.setText(valueResId);
    }

    public void setText(String value) {
        valueTv.setText(value);
    }
}
