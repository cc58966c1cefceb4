/*
 * Builds a clickable file list row. On the left is a Theme.dp(53) square frame stacking a
 * thumbnail, a bottom-right checkbox and a centered extension label. On the right is a text column
 * with the file name above a secondary line. init runs from every constructor and publishes the
 * children as fields, so callers set text, images and checkbox state. The checkbox starts
 * invisible.
 */
package nexus.chatui.widgets.rows;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.appui.utils.CheckBox;
import nexus.appui.utils.ViewUtils;
import nexus.chatui.R;

public class RowFileItem extends LinearLayout {

    public ImageView thumbImage;
    public TextView nameTv;
    public TextView sizeTv;
    public CheckBox checkBox;
    public TextView extensionTv;

    public RowFileItem(Context context) {
        super(context);
        init(context);
    }

    public RowFileItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowFileItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx){
        int pad = Theme.dp(5);
        setPadding(Theme.dp(10), pad, Theme.dp(10), pad);
        setBackgroundResource(ViewUtils.selectableResId(ctx));
        setOrientation(HORIZONTAL);
        setClickable(true);
        setFocusable(true);
        setLayoutParams(new LayoutParams(-1, -2));

        FrameLayout imageFrame = new FrameLayout(ctx);
        LinearLayout.LayoutParams lp = new LayoutParams(Theme.dp(53), Theme.dp(53));
        lp.setMargins(0, 0, Theme.dp(10), 0);
        addView(imageFrame, lp);

        thumbImage = new ImageView(ctx);
        int inset = Theme.dp(3);
        // Inset padding keeps the thumbnail Theme.dp(3) inside the frame on every side.
        thumbImage.setPadding(inset, inset, inset, inset);
        imageFrame.addView(thumbImage, -1, -1);
        thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // ic_file is the default image until a caller sets a thumbnail.
        thumbImage.setImageResource(R.drawable.ic_file);

        checkBox = new CheckBox(ctx, R.drawable.ic_check);
        // Clipping is turned off so that anything the checkbox draws past the frame's edge is not
        // cut off.
        imageFrame.setClipChildren(false);
        // The size comes from ViewUtils.frameParams(22, 22, ...), with gravity pinning the
        // checkbox to the bottom-right corner.
        imageFrame.addView(checkBox, ViewUtils.frameParams(22, 22, Gravity.BOTTOM|Gravity.RIGHT));
        checkBox.setHasBorder(true);
        checkBox.setCheckOffset(Theme.dp(1));
        checkBox.setDrawBackground(true);
        checkBox.setColor(Theme.INSTANCE.getColor("key_primaryColor"), -1);
        // INVISIBLE hides the checkbox until a caller shows it. Inside a FrameLayout this does not
        // move the other children.
        checkBox.setVisibility(View.INVISIBLE);

        Typeface typeface = Theme.font_2;

        extensionTv = new TextView(ctx);
        // The extension label is added after the checkbox and fills the frame, so it draws above
        // both the thumbnail and the checkbox.
        imageFrame.addView(extensionTv, -1, -1);
        extensionTv.setGravity(Gravity.CENTER);
        extensionTv.setAllCaps(true);
        extensionTv.setTypeface(typeface);
        // -1 is 0xFFFFFFFF, opaque white.
        extensionTv.setTextColor(-1);
        extensionTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

        LinearLayout linearLayout = new LinearLayout(ctx);
        // Zero width with weight 1 gives the text column all the width right of the image frame.
        // Match-parent height with vertical centering keeps the two lines centered against the
        // frame.
        addView(linearLayout, new LinearLayout.LayoutParams(0, -1, 1f));
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        nameTv = new TextView(ctx);
        linearLayout.addView(nameTv, -1, -2);
        nameTv.setSingleLine(true);
        nameTv.setTypeface(typeface);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        nameTv.setTextColor(Theme.INSTANCE.getColor("key_rowTextBlack"));
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);


        sizeTv = new TextView(ctx);
        linearLayout.addView(sizeTv, -1, -2);
        sizeTv.setSingleLine(true);
        sizeTv.setTypeface(typeface);
        sizeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sizeTv.setTextColor(Theme.INSTANCE.getColor("key_greyColor"));
    }


}
