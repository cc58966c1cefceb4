/*
 * An ImageView that sets a new EffectTouchListener as its touch listener in each of its three
 * constructors, so instances built in code or inflated from XML get the same touch handling.
 */
package nexus.appui.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
        setOnTouchListener(new EffectTouchListener());
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new EffectTouchListener());
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(new EffectTouchListener());
    }
}
