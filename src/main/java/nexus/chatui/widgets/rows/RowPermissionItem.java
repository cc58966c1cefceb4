/*
 * Builds a settings row with a label that fills the width and a switch at the end. Only under the
 * custom theme is the switch thumb tinted with the primary colour. setEnabled passes the enabled
 * state to the switch as well as to the row, and setName and setChecked are shorthands over the
 * two children.
 */
package nexus.chatui.widgets.rows;

import static nexus.appui.Theme.dp;
import static nexus.appui.utils.ViewUtils.selectableResId;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import nexus.appui.Theme;
import nexus.appui.Themes;

public class RowPermissionItem extends LinearLayout {
    public TextView tvName;
    public SwitchCompat switchCompat;
    public RowPermissionItem(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RowPermissionItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowPermissionItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx){
        final Theme theme = Theme.INSTANCE;
        setLayoutParams(new LayoutParams(-1,-2));
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setBackgroundResource(selectableResId(ctx));
        setPadding(dp(20),dp(10),dp(20),dp(10));
        Typeface typeface= Theme.font_2;
        tvName=new TextView(ctx);
        addView(tvName,new LayoutParams(0,-2,1));
        // The label is not clickable, so taps on it reach the row's own click handling and ripple.
        tvName.setClickable(false);
        tvName.setTextColor(theme.getColor("key_rowTextBlack"));
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tvName.setTypeface(typeface);
        switchCompat=new SwitchCompat(ctx);
        addView(switchCompat,-2,-2);
        switchCompat.setBackgroundColor(Color.TRANSPARENT);
        // Empty on and off texts keep the switch from drawing labels.
        switchCompat.setTextOff("");
        switchCompat.setTextOn("");
        // Other themes keep the switch's default thumb tint.
        if(Theme.INSTANCE.currentTheme().equals(Themes.Custom)){
            DrawableCompat.setTintList(
                    DrawableCompat.wrap(switchCompat.getThumbDrawable()),
                    ColorStateList.valueOf(theme.getColor("key_primaryColor")));
        }


    }

    /**
     * id is a string resource id, resolved by TextView.setText(int).
     */
    public void setName(int id) {
        tvName.setText(id);
    }

    public void setChecked(boolean checked) {
        switchCompat.setChecked(checked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The switch is enabled or disabled first so that it greys out with the row. super then
        // updates the row's own state, which ViewGroup does not pass on to its children.
        switchCompat.setEnabled(enabled);
        super.setEnabled(enabled);
    }

}
