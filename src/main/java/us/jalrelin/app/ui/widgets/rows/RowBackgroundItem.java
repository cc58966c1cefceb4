/*
 * Builds a selectable background tile: an image that fills the width with its height following its
 * aspect ratio, plus a round done-mark centered on top. The mark starts hidden; the owner shows it
 * through the public checked field to flag the selection.
 */
package us.jalrelin.app.ui.widgets.rows;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import nexus.appui.utils.ViewUtils;

import us.jalrelin.app.R;
import us.jalrelin.app.utils.AndroidUtils;

public class RowBackgroundItem extends FrameLayout {
    public ImageView image;
    public ImageView checked;

    public RowBackgroundItem(@NonNull Context ctx) {
        super(ctx);
        init(ctx);
    }

    private void init(Context ctx) {

        // Animates layout changes such as the done-mark appearing or disappearing.
        setLayoutTransition(new LayoutTransition());

        int margin = AndroidUtils.dp(5);
        FrameLayout.LayoutParams lp = ViewUtils.frameMatchWrap();
        lp.setMargins(margin, margin, margin, margin);
        setLayoutParams(lp);

        image = new ImageView(ctx);
        // Full width and wrap-content height. Together with adjustViewBounds, the tile height
        // follows the image's proportions.
        addView(image, -1, -2);
        image.setAdjustViewBounds(true);
        image.setCropToPadding(true);

        checked = new ImageView(ctx);
        addView(checked, new FrameLayout.LayoutParams(AndroidUtils.dp(32), AndroidUtils.dp(32), Gravity.CENTER));
        checked.setPadding(margin, 0, margin, 0);
        checked.setVisibility(View.GONE);
        // A semi-transparent dark circle behind the white tick keeps the mark visible over any
        // background image.
        checked.setBackground(ViewUtils.getCircle(getResources().getColor(R.color.black_transparent)));
        checked.setImageResource(nexus.appui.R.drawable.ic_done);
        checked.setColorFilter(Color.WHITE);
    }
}
