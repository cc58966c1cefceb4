/*
 * Builds a profile or settings row: a leading icon, a name label, a value label pushed to the end,
 * and an optional trailing arrow. The name and value live in an inner horizontal layout that takes
 * the space left between the icon and the arrow. The setters are thin wrappers: setName and
 * getName work on the name label, while setText writes the value label.
 */
package us.jalrelin.app.ui.widgets.rows;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;
import nexus.chatui.widgets.chat.ChatTextView;

import us.jalrelin.app.R;
import us.jalrelin.app.utils.AndroidUtils;
import us.jalrelin.app.utils.AppUtils;

public class RowProfileItem extends LinearLayout {

    public ImageView image;
    public ChatTextView nameTv;
    public TextView valueTv;
    public ImageView arrow;

    public RowProfileItem(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public RowProfileItem(@NonNull Context ctx, @Nullable AttributeSet attr) {
        super(ctx, attr);
        init(ctx);
    }


    public RowProfileItem(@NonNull Context ctx, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        init(ctx);
    }

    void init(Context ctx) {
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setBackgroundResource(ViewUtils.selectableResId(ctx));
        // The font is fetched once and shared by the name and value labels.
        Typeface typeface = AppUtils.getFont();
        int sidePadding = AndroidUtils.dp(20);
        int padding = AndroidUtils.dp(10);
        setPadding(sidePadding, padding, sidePadding, padding);

        image = new ImageView(ctx);
        LinearLayout.LayoutParams iLp = ViewUtils.linearParams(30, 30);
        // A 20dp end margin separates the icon from the text block, matching the row's side
        // padding.
        iLp.setMarginEnd(sidePadding);
        addView(image, iLp);


        LinearLayout line = new LinearLayout(ctx);
        line.setOrientation(HORIZONTAL);
        // Zero width with weight 1 lets the text block absorb all space not used by the icon and
        // arrow.
        LinearLayout.LayoutParams linelp = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT,1);
        addView(line, linelp);


        nameTv = new ChatTextView(ctx);
        // The name takes the inner line's spare width, so the wrap-sized value is pushed to the
        // end edge.
        LinearLayout.LayoutParams lp = ViewUtils.linearParams(0,-2,1);
        line.addView(nameTv, lp);
        // Emoji inside the name are sized to the 20dp pixel value that is also used for the side
        // padding.
        nameTv.setEmojiSize(sidePadding);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        nameTv.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        nameTv.setTypeface(typeface);
        nameTv.setGravity(Gravity.CENTER_VERTICAL);


        valueTv = new TextView(ctx);
        line.addView(valueTv, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        valueTv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        valueTv.setPadding(AndroidUtils.dp(5), 0, 0,0);
        valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        valueTv.setTextColor(Theme.INSTANCE.getColor("key_textContentColor"));
        valueTv.setTypeface(typeface);

        arrow = new ImageView(ctx);
        LinearLayout.LayoutParams arrLp = new LinearLayout.LayoutParams(AndroidUtils.dp(22), AndroidUtils.dp(22));
        // Adds a 20dp end margin on top of the row's own 20dp end padding.
        arrLp.setMargins(0, 0 ,sidePadding ,0);
        addView(arrow, arrLp);
        arrow.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
        arrow.setColorFilter(Theme.INSTANCE.getColor("key_greyColor"));
        // Hidden by default; callers show it on rows that open another screen.
        arrow.setVisibility(View.GONE);
    }

    public void setImage(int imageResID) {
        image.setImageResource(imageResID);
    }

    /**
     * Resource-id overload; it resolves the string through the label, as in TextView.setText(int).
     */
    public void setName(int nameResId) {
        nameTv.setText(nameResId);
    }

    public void setName(String name) {
        nameTv.setText(name);
    }

    /**
     * Returns the name label's current text as a String, with any styling dropped.
     */
    public String getName() {
        return nameTv.getText().toString();
    }

    /**
     * Writes the value label, not the name, so the name stays unchanged.
     */
    public void setText(int valueResId) {
        valueTv.setText(valueResId);
    }

    public void setText(String value) {
        valueTv.setText(value);
    }
}
