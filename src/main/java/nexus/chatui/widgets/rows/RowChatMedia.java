/*
 * Builds a square, clickable media cell: a center-cropped image with a placeholder, plus a
 * translucent strip along the bottom that carries a white video-camera icon. Callers reach the
 * image and the strip through public fields. The strip is visible by default, and this class never
 * hides it.
 */
package nexus.chatui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;
import nexus.chatui.R;

public class RowChatMedia extends FrameLayout {

    public ImageView imageItem;
    public FrameLayout isVideo;

    public RowChatMedia(Context context) {
        super(context);
        init(context);
    }

    public RowChatMedia(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowChatMedia(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    void init(Context ctx){
        int size = Theme.dp(2);
        setPadding(size, size, size, size);
        setBackgroundResource(ViewUtils.selectableResId(ctx));
        setClickable(true);
        setFocusable(true);
        // The fixed Theme.dp(120) height here does not decide the measured height, because
        // onMeasure passes the width spec for both dimensions.
        setLayoutParams(new LayoutParams(-1, Theme.dp(120)));

        imageItem = new ImageView(ctx);
        addView(imageItem, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageItem.setImageResource(R.drawable.placeholder);

        isVideo = new FrameLayout(ctx);
        addView(isVideo, new FrameLayout.LayoutParams(-1, Theme.dp(16), Gravity.BOTTOM));
        // The background is the theme primary color passed through Theme.addTrans with 80.
        isVideo.setBackgroundColor(Theme.addTrans(Theme.INSTANCE.getColor("key_primaryColor"), 80));
        isVideo.setPadding(Theme.dp(3), 0, Theme.dp(3), 0);

        ImageView icon = new ImageView(ctx);
        isVideo.addView(icon, new LayoutParams(-2, -2, Gravity.LEFT|Gravity.CENTER_VERTICAL));
        // A color filter of -1, which is 0xFFFFFFFF, tints the icon opaque white.
        icon.setColorFilter(-1);
        icon.setImageResource(R.drawable.ic_video_camera);
    }

    /**
     * Reusing the width spec means the parent's height constraint is never read. A cell offered
     * 300 pixels of width measures 300 tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square cell: height follows width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
