/*
 * An ImageView that paints a RadialProgress indicator centred over its image. The five state
 * drawables are built once into a static array shared by every instance and indexed by
 * DrawableProgress ordinal. getState returns them to callers while also changing the progress's
 * alpha behaviour.
 */
package nexus.chatui.widgets.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import nexus.appui.Theme;
import nexus.appui.ui.RadialProgress;
import nexus.chatui.R;
import nexus.chatui.utils.ChatImageUtils;

public class ChatImageView extends ImageView {
    private RadialProgress radialProgress;
    /**
     * Slot i holds the icon for the enum constant with ordinal i; the length 5 matches the enum's
     * five values, so reordering the enum changes which icon each state gets.
     */
    public static Drawable[] progressDrawables = new Drawable[5];

    public enum DrawableProgress{DOWNLOAD, CANCEL, PLAY, RELOAD, UPLOAD}

    public ChatImageView(Context context) {
        super(context);
        init();
    }

    public Drawable getState(DrawableProgress drawable) {
        // Side effect: each lookup also calls setAlphaForPrevious(true) on this view's progress.
        radialProgress.setAlphaForPrevious(true);
        return progressDrawables[drawable.ordinal()];
    }

    public RadialProgress getProgress() {
        return radialProgress;
    }

    private void init() {
        // Only the DOWNLOAD slot is checked because all five slots are filled together in this
        // block.
        if (progressDrawables[DrawableProgress.DOWNLOAD.ordinal()] == null){
            progressDrawables[DrawableProgress.DOWNLOAD.ordinal()] = ChatImageUtils.createCircleDrawableWithIcon(Theme.dp(48), R.drawable.ic_load_button);
            progressDrawables[DrawableProgress.CANCEL.ordinal()] = ChatImageUtils.createCircleDrawableWithIcon(Theme.dp(48), R.drawable.ic_cancel_button);
            progressDrawables[DrawableProgress.PLAY.ordinal()] = ChatImageUtils.createCircleDrawableWithIcon(Theme.dp(48), R.drawable.ic_play_button);
            progressDrawables[DrawableProgress.RELOAD.ordinal()] = ChatImageUtils.createCircleDrawableWithIcon(Theme.dp(48), R.drawable.ic_reload_button);
            progressDrawables[DrawableProgress.UPLOAD.ordinal()] = ChatImageUtils.createCircleDrawableWithIcon(Theme.dp(48), R.drawable.ic_upload_button);
        }
        radialProgress = new RadialProgress(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 40dp square is centred in the view; for example a 200x120 px view with dp(40)=40 gives
        // the rect (80,40,120,80).
        int size = Theme.dp(40);
        int buttonX = (getWidth() - size) / 2;
        int buttonY = (getHeight() - size) / 2;
        radialProgress.setProgressRect(buttonX, buttonY, buttonX + size, buttonY + size);
        radialProgress.draw(canvas);
    }
}
