/*
 * Builds a settings list row in code as a horizontal, clickable LinearLayout holding a title, a
 * secondary text and, when requested, a themed switch. The layout is fixed once in init and chosen
 * by haveCheck, so the flag must be set before init runs. Only the Context-and-boolean constructor
 * sets it, so the two XML constructors always build the row without a switch. Callers then fill
 * the texts through setName and setSubText and drive the switch through the toggle and checked
 * methods, which do nothing when no switch was built.
 */
package us.jalrelin.app.ui.widgets.rows;

import android.content.Context;
import android.content.res.ColorStateList;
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
import nexus.appui.utils.ViewUtils;

import us.jalrelin.app.R;
import us.jalrelin.app.utils.AndroidUtils;
import us.jalrelin.app.utils.AppUtils;

public class RowSettingsItem extends LinearLayout {
    /**
     * Both views are created in either layout, so neither is null after construction. With a
     * switch they stack vertically in an inner column; without one they sit side by side.
     */
    public TextView tvName, tvSubText;
    /**
     * Stays null unless haveCheck was true when init ran, which is why every switch method checks
     * haveCheck first.
     */
    public SwitchCompat switchCompat;
    private boolean haveCheck = false;

    public RowSettingsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RowSettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowSettingsItem(Context context, boolean haveCheck) {
        super(context);
        // This must be assigned before init, which reads it to pick the layout. The field
        // initializer has already run at this point, so it does not overwrite this value.
        this.haveCheck = haveCheck;
        init(context);
    }

    void init(Context ctx) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the row is full width and its height
        // fits the content.
        setLayoutParams(new LayoutParams(-1, -2));
        setOrientation(HORIZONTAL);

        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setBackgroundResource(ViewUtils.selectableResId(ctx));
        final int size = AndroidUtils.dp(10f);
        int p = AndroidUtils.dp(20f);
        setPadding(p, size, p, size);

        Typeface typeface = AppUtils.getFont();
        var theme = Theme.INSTANCE;
        if (haveCheck) {
            LinearLayout mainLinear = new LinearLayout(ctx);
            // Zero width with weight 1 gives the text column all the width left after the switch
            // takes its wrapped size, so the switch stays at the end.
            addView(mainLinear, new LayoutParams(0, -2, 1.f));
            mainLinear.setOrientation(LinearLayout.VERTICAL);
            mainLinear.setGravity(Gravity.CENTER_VERTICAL);

            tvName = new TextView(ctx);
            mainLinear.addView(tvName, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A non-clickable child does not consume touches, so presses reach the row and its
            // selectable background.
            tvName.setClickable(false);
            tvName.setTextColor(theme.getColor("key_rowTextBlack"));
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            tvName.setTypeface(typeface);

            tvSubText = new TextView(ctx);
            mainLinear.addView(tvSubText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvSubText.setClickable(false);
            tvSubText.setTextColor(theme.getColor("key_textSecondaryColor"));
            tvSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The sub text stays hidden in the switch layout until showSubTitle(true) is called.
            tvSubText.setVisibility(GONE);
            tvSubText.setTypeface(typeface);

            switchCompat = new SwitchCompat(ctx);
            addView(switchCompat, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            switchCompat.setBackgroundColor(AndroidUtils.getColorResource(R.color.transparent));
            switchCompat.setTextOff("");
            switchCompat.setTextOn("");

            // The thumb tint takes the first state set that matches. The empty set matches every
            // state, so the checked entry must come before it. Checked gives the primary color;
            // any other state gives grey.
            DrawableCompat.setTintList(switchCompat.getThumbDrawable(), new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{theme.getColor("key_primaryColor"), theme.getColor("key_greyColor")}));
        } else {
            tvName = new TextView(ctx);
            // Name and value both get zero width with weight 1, so each takes half of the width
            // inside the padding.
            addView(tvName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.f));
            tvName.setClickable(false);
            tvName.setTextColor(theme.getColor("key_rowTextBlack"));
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            tvName.setTypeface(typeface);

            tvSubText = new TextView(ctx);
            addView(tvSubText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.f));
            tvSubText.setClickable(false);
            tvSubText.setTextColor(theme.getColor("key_primaryColor"));
            tvSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // The value is kept to one line, aligned to the end and cut with an ellipsis when it
            // overflows its half.
            tvSubText.setSingleLine(true);
            tvSubText.setEllipsize(TextUtils.TruncateAt.END);
            tvSubText.setGravity(Gravity.END);
            tvSubText.setMaxLines(1);
            tvSubText.setTypeface(typeface);
        }
    }


    public void setName(int name) {
        tvName.setText(name);
    }

    public void setSubText(int text) {
        tvSubText.setText(text);
    }

    public void setSubText(String text) {
        tvSubText.setText(text);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        // Without a switch the listener is dropped and never called.
        if (haveCheck)
            switchCompat.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void toggle() {
        if (haveCheck) switchCompat.toggle();
    }

    public void setChecked(boolean isChecked) {
        if (haveCheck) {
            switchCompat.setChecked(isChecked);
        }
    }

    /**
     * False without a switch.
     */
    public boolean isChecked() {
        return haveCheck && switchCompat.isChecked();
    }

    public void showSubTitle(boolean have) {
        // This only ever shows the sub text: false leaves the visibility as it is, so it cannot
        // hide the text again. In the no-switch layout the sub text is visible from the start.
        if (have) {
            tvSubText.setVisibility(VISIBLE);
        }
    }
}
