/*
 * Builds a square, clickable album tile: a center-cropped cover image fills the cell, and a
 * translucent bar along the bottom holds the album name on the left and a count on the right. init
 * is run by every constructor and exposes the three views as fields. The class sets no image or
 * text itself, so callers fill them in after creation.
 */
package nexus.chatui.widgets.rows;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;

public class RowItemAlbum extends FrameLayout {

    public ImageView albumImage;
    public TextView nameTv;
    public TextView countTv;

    public RowItemAlbum(Context context) {
        super(context);
        init(context);
    }

    public RowItemAlbum(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowItemAlbum(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx){
        int size = Theme.dp(2);
        setPadding(size, size, size, size);
        setBackgroundResource(ViewUtils.selectableResId(ctx));
        setClickable(true);
        setFocusable(true);
        // The Theme.dp(160) height goes into the params, but onMeasure reuses the width spec for
        // height, so the tile's measured height tracks its width.
        setLayoutParams(new LayoutParams(-1, Theme.dp(160)));

        albumImage = new ImageView(ctx);
        addView(albumImage, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        albumImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout linearLayout =  new LinearLayout(ctx);
        addView(linearLayout, new FrameLayout.LayoutParams(-1, Theme.dp(28), Gravity.BOTTOM));
        // The bar color is the theme primary color run through Theme.addTrans with 80.
        linearLayout.setBackgroundColor(Theme.addTrans(Theme.INSTANCE.getColor("key_primaryColor"), 80));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        Typeface typeface = Theme.font_2;

        nameTv = new TextView(ctx);
        // Zero width with weight 1 lets the name take whatever space the wrapped count leaves. A
        // long name is then ellipsized instead of pushing the count off the bar.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,-1, 1f);
        lp.setMargins(Theme.dp(8), 0, 0, 0);
        linearLayout.addView(nameTv, lp);
        nameTv.setTypeface(typeface);
        nameTv.setEllipsize(TextUtils.TruncateAt.END);
        nameTv.setGravity(Gravity.CENTER_VERTICAL);
        nameTv.setMaxLines(1);
        nameTv.setSingleLine(true);
        // -1 is opaque white; both labels use it.
        nameTv.setTextColor(-1);
        nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        countTv = new TextView(ctx);
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(-2,-1);
        countLp.setMargins(Theme.dp(4), 0, Theme.dp(4), 0);
        linearLayout.addView(countTv, countLp);
        countTv.setTypeface(typeface);
        countTv.setEllipsize(TextUtils.TruncateAt.END);
        countTv.setGravity(Gravity.CENTER_VERTICAL);
        countTv.setMaxLines(1);
        countTv.setSingleLine(true);
        countTv.setTextColor(-1);
        countTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    }

    /**
     * A 200-pixel-wide tile therefore measures 200 tall, whatever height the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square cell: height follows width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
