/*
 * Wraps a SquareImageView in a square frame with Theme.dp(1) padding on each side, and exposes the
 * image through a public field for callers to load into.
 */
package nexus.chatui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import nexus.appui.Theme;
import nexus.chatui.widgets.SquareImageView;

public class RowItemGif extends FrameLayout {

    public SquareImageView imageView;

    public RowItemGif(Context context) {
        super(context);
        init(context);
    }

    public RowItemGif(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowItemGif(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    void init(Context ctx){
        int size = Theme.dp(1);
        setPadding(size, size, size, size);
        setLayoutParams(new LayoutParams(-1, -2));

        imageView = new SquareImageView(ctx);
        // Wrap-content height leaves the image's height to SquareImageView's own measuring.
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Reusing the width spec ignores the parent's height limit, so the frame's height comes out
     * equal to its width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square cell: height follows width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
