/*
 * Builds a contact list row entirely in code. On the left is an avatar frame, Theme.dp(48) square,
 * with a selection checkbox and a status badge overlaid. Beside it is a column with the first and
 * last name side by side above a number line. The avatar, badge, checkbox, number view and
 * containers are public, so callers fill and toggle them directly. The names go through the two
 * setters. init runs from the constructor, so every child exists once construction returns.
 */
package nexus.call.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.appui.utils.CheckBox;
import nexus.appui.utils.ViewUtils;
import nexus.call.R;

public class RowCallContact extends LinearLayout {

    private TextView firstNameTv;
    private TextView lastNameTv;
    public TextView numberTv;
    public ImageView statusImg;
    public CallImageView avatarImg;
    public CheckBox check;
    public LinearLayout linearLayout;
    public FrameLayout frameLayout;


    /**
     * paddingleft is unboxed when passed to Theme.dp, so a null value throws NullPointerException.
     */
    public RowCallContact(Context context, Integer paddingleft) {
        super(context);
        init(context, paddingleft);
    }

    void init(Context ctx, Integer paddingleft) {
        Theme t = Theme.INSTANCE;
        setBackgroundResource(ViewUtils.selectableResId(ctx));
        setMinimumHeight(Theme.dp(60));
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        setClickable(true);
        setPadding(Theme.dp(paddingleft),  0, 0, 0);

        linearLayout = new LinearLayout(ctx);
        // Zero width with weight 1 makes this inner row take all horizontal space left in the row.
        LinearLayout.LayoutParams mainLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        addView(linearLayout, mainLp);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Clipping is off here and on frameLayout so the checkbox and badge still draw where
        // negative margins push them past the avatar.
        linearLayout.setClipChildren(false);


        frameLayout = new FrameLayout(ctx);
        int size = Theme.dp(48);
        linearLayout.addView(frameLayout, size, size);
        avatarImg = new CallImageView(ctx);
        frameLayout.addView(avatarImg, size, size);
        avatarImg.getImage().setImageResource(R.drawable.ic_avatar);

        // Selection mark over the avatar's top-start corner. It stays INVISIBLE until a caller
        // shows it.
        check = new CheckBox(ctx, R.drawable.ic_done);
        FrameLayout.LayoutParams checkLp = ViewUtils.frameParams(22, 22, Gravity.START | Gravity.TOP);
        // The -11 top margin is a raw value, not passed through Theme.dp, and lifts the checkbox
        // above the frame's top edge.
        checkLp.setMargins(0, -11, 0, 0);
        frameLayout.setClipChildren(false);
        frameLayout.addView(check, checkLp);
        check.setHasBorder(true);
        check.setCheckOffset(Theme.dp(1));
        check.setDrawBackground(true);
        check.setColor(t.getColor("key_primaryColor"), Color.WHITE);
        check.setVisibility(INVISIBLE);

        int statusPadding = Theme.dp(2);
        statusImg = new ImageView(ctx);
        FrameLayout.LayoutParams stLp = ViewUtils.frameParams(18, 18, Gravity.END | Gravity.BOTTOM);
        // Negative margins equal to the badge padding push the badge past the avatar's bottom-end
        // corner by that amount.
        stLp.setMargins(0,0,-statusPadding, -statusPadding);
        frameLayout.addView(statusImg, stLp);
        statusImg.setPadding(statusPadding, statusPadding, statusPadding, statusPadding);
        // The badge stays GONE until a caller shows it. It has a circular background in the status
        // colour.
        statusImg.setVisibility(View.GONE);
        statusImg.setImageResource(R.drawable.ic_invisible);
        statusImg.setBackground(ViewUtils.getCircle(t.getColor("key_statusBg")));

        LinearLayout nameLyt = new LinearLayout(ctx);
        nameLyt.setOrientation(VERTICAL);
        LinearLayout.LayoutParams params = ViewUtils.linearMatchWrap();
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(Theme.dp(14), 0, 0,0 );
        linearLayout.addView(nameLyt, params);

        LinearLayout namesLyt = new LinearLayout(ctx);
        nameLyt.addView(namesLyt, ViewUtils.scrollMatchWrap());
        namesLyt.setOrientation(HORIZONTAL);
        namesLyt.setGravity(Gravity.CENTER_VERTICAL);

        firstNameTv = new TextView(ctx);
        firstNameTv.setLines(1);
        firstNameTv.setMaxLines(1);
        firstNameTv.setSingleLine(true);
        firstNameTv.setTypeface(Theme.font_2);
        firstNameTv.setTextColor(t.getColor("key_rowTextBlack"));
        firstNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        namesLyt.addView(firstNameTv, ViewUtils.linearWrapWrap());

        lastNameTv = new TextView(ctx);
        lastNameTv.setLines(1);
        lastNameTv.setMaxLines(1);
        lastNameTv.setSingleLine(true);
        lastNameTv.setTypeface(Theme.font_2, Typeface.BOLD);
        lastNameTv.setTextColor(t.getColor("key_rowTextBlack"));
        lastNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LinearLayout.LayoutParams lnLp = ViewUtils.linearMatchWrap();
        // Weight 1 lets the last name fill the rest of the names row after the first name's
        // wrapped width.
        lnLp.weight = 1;
        namesLyt.addView(lastNameTv, lnLp);

        numberTv = new TextView(ctx);
        numberTv.setLines(1);
        numberTv.setMaxLines(1);
        numberTv.setSingleLine(true);
        numberTv.setTypeface(Theme.font_2);
        // Only the number line ellipsizes at the end. The name views are single-line with no
        // ellipsize setting.
        numberTv.setEllipsize(TextUtils.TruncateAt.END);
        numberTv.setTextColor(t.getColor("key_textSecondaryColor"));
        numberTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLyt.addView(numberTv, lp2);
    }

    public void setFirstName(String name) {
        // Appends a space so the first and last name read apart. A null name clears the text.
        firstNameTv.setText(name != null ? (name + " ") : "");
    }

    public void setLastName(String lastName) {
        lastNameTv.setText(lastName);
    }

}
