/*
 * Builds a settings row in one of two layouts, chosen once at construction by haveCheck. With a
 * switch, the name and a hidden subtitle stack at the start and a themed switch sits at the end.
 * Without one, the name and a single-line value in the primary colour share the width side by
 * side. The switch methods check haveCheck, so on a row without a switch they do nothing instead
 * of touching the null switchCompat field.
 */
package nexus.chatui.widgets.rows;

import static nexus.appui.Theme.dp;
import static nexus.appui.utils.ViewUtils.selectableResId;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import nexus.appui.Theme;

public class RowSettingsItem extends LinearLayout {
    public SwitchCompat switchCompat;
    public TextView tvName,tvSubText;
    /**
     * Fixed once init has run. The AttributeSet constructors leave it false, so rows inflated from
     * layout XML never get a switch.
     */
    private boolean haveCheck=false;

    public RowSettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowSettingsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RowSettingsItem(Context context, boolean haveCheck) {
        super(context);
        // The field is assigned after super() returns and before init, so init sees the caller's
        // choice rather than the false initializer.
        this.haveCheck=haveCheck;
        init(context);
    }

    void init(Context ctx){
        setLayoutParams(new LayoutParams(-1,-2));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setBackgroundResource(selectableResId(ctx));
        int margin10=dp(10);
        int margin20=dp(20);
        setPadding(margin20,margin10,margin20,margin10);
        Typeface typeface= Theme.font_2;
        Theme theme = Theme.INSTANCE;
        if(haveCheck) {

            LinearLayout linearLayout = new LinearLayout(ctx);
            addView(linearLayout, new LayoutParams(0, -2, 1));
            linearLayout.setOrientation(VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            tvName = new TextView(ctx);
            linearLayout.addView(tvName, -2, -2);
            tvName.setClickable(false);
            tvName.setTextColor(theme.getColor("key_rowTextBlack"));
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            tvName.setTypeface(typeface);
            tvSubText = new TextView(ctx);
            linearLayout.addView(tvSubText, -2, -2);
            tvSubText.setClickable(false);
            tvSubText.setTextColor(theme.getColor("key_textSecondaryColor"));
            tvSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The subtitle starts GONE in this layout, and showSubTitle(true) reveals it.
            tvSubText.setVisibility(GONE);
            tvSubText.setTypeface(typeface);
            switchCompat = new SwitchCompat(ctx);
            addView(switchCompat, -2, -2);
            switchCompat.setBackgroundColor(Color.TRANSPARENT);
            switchCompat.setTextOff("");
            switchCompat.setTextOn("");
            // A ColorStateList uses the first state set that matches, so checked comes first and
            // gives a checked switch the primary colour. Any other state falls through to the
            // empty set, which matches everything, and gets grey.
            DrawableCompat.setTintList(
                    switchCompat.getThumbDrawable(),
                    new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{},
                    },
                    new int[]{
                            theme.getColor("key_primaryColor"),
                            theme.getColor("key_greyColor"),
                    }));
        }
        else {

            tvName = new TextView(ctx);
            // Name and value both take weight 1 with zero width, so each gets half the space
            // inside the padding. For example, a 360dp-wide row gives each 160dp after the two
            // 20dp side paddings.
            addView(tvName, new LayoutParams(0, -2, 1));
            tvName.setClickable(false);
            tvName.setTextColor(theme.getColor("key_rowTextBlack"));
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            tvName.setTypeface(typeface);

            tvSubText = new TextView(ctx);
            addView(tvSubText, new LayoutParams(0, -2, 1));
            tvSubText.setClickable(false);
            tvSubText.setTextColor(theme.getColor("key_primaryColor"));
            tvSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvSubText.setSingleLine(true);
            // Long values are cut to a single line that ends in an ellipsis and is aligned to the
            // end side.
            tvSubText.setEllipsize(TextUtils.TruncateAt.END);
            tvSubText.setGravity(Gravity.END);
            tvSubText.setMaxLines(1);
            tvSubText.setTypeface(typeface);
        }

    }

    /**
     * id is a string resource id.
     */
    public void setName(int id)
    {
        tvName.setText(id);
    }
    public void setSubText(int id) {
        tvSubText.setText(id);
    }
    /**
     * Takes the text itself rather than a resource id.
     */
    public void setSubText(String id) {
        tvSubText.setText(id);
    }
    /**
     * Without a switch, the listener is dropped and never called.
     */
    public void setOnCheckedChangeListener( CompoundButton.OnCheckedChangeListener onCheckedChangeListener)
    {
        if(haveCheck)
            switchCompat.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void toggle()
    {
        if(haveCheck)
        switchCompat.toggle();
    }
    public void setChecked(boolean checked)
    {
        if(haveCheck)
        switchCompat.setChecked(checked);
    }
    public void showSubTitle(boolean show)
    {
        // Only shows the subtitle; passing false leaves its visibility unchanged. In the layout
        // without a switch, the value is visible from the start.
        if(show)
            tvSubText.setVisibility(VISIBLE);
    }
}
