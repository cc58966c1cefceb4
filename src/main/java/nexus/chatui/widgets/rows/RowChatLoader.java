/*
 * Draws a static loading placeholder for a chat list entry: a grey circle where an avatar would
 * be, then two rows of rounded grey bars. All shapes share one color, height and corner radius so
 * the skeleton reads as one block. The class exposes no fields and holds no state after init.
 */
package nexus.chatui.widgets.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import nexus.appui.Theme;
import nexus.appui.utils.ViewUtils;

public class RowChatLoader extends LinearLayout {

    public RowChatLoader(Context context) {
        super(context);
        init(context);
    }

    public RowChatLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowChatLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx){
        int pad = Theme.dp(10);
        setPadding(pad, pad, pad, pad);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        int color = Theme.INSTANCE.getColor("key_greyColor");
        int height = Theme.dp(17);
        int radius = Theme.dp(5);
        int lineOffset = Theme.dp(3);
        View view = new View(ctx);
        // A fixed Theme.dp(52) square with a ViewUtils.getCircle background stands in for the
        // avatar.
        addView(view, Theme.dp(52), Theme.dp(52));
        view.setBackground(ViewUtils.getCircle(color));

        LinearLayout lines = new LinearLayout(ctx);
        // Zero width with weight 1 gives the bar column all the width to the right of the circle.
        addView(lines, ViewUtils.linearParams(0,-2, 1f));
        lines.setOrientation(VERTICAL);
        lines.setPadding(pad,0,0,0);

        LinearLayout firstLine = new LinearLayout(ctx);
        LayoutParams fLp = ViewUtils.linearMatchWrap();
        // Each line adds lineOffset on its facing side, so the gap between the two lines is twice
        // that, 2 × Theme.dp(3).
        fLp.bottomMargin = lineOffset;
        lines.addView(firstLine, fLp);
        firstLine.setOrientation(HORIZONTAL);

        View longLine = new View(ctx);
        LayoutParams lLp = ViewUtils.linearParams(0,height, 1f);
        lLp.rightMargin = pad;
        firstLine.addView(longLine, lLp);
        longLine.setBackground(ViewUtils.getRect(color, radius));

        View timeLine = new View(ctx);
        // Weights 1 and 0.17 split the first line. The long bar gets 1/1.17, about 85%, of the
        // space left after its right margin, and this short bar gets about 15%.
        firstLine.addView(timeLine, ViewUtils.linearParams(0,height, 0.17f));
        timeLine.setBackground(ViewUtils.getRect(color, radius));

        LinearLayout secondLine = new LinearLayout(ctx);
        LayoutParams sLp = ViewUtils.linearMatchWrap();
        sLp.topMargin = lineOffset;
        lines.addView(secondLine, sLp);
        secondLine.setOrientation(HORIZONTAL);

        View secondChild = new View(ctx);
        secondLine.addView(secondChild, ViewUtils.linearParams(0,height, 0.6f));
        secondChild.setBackground(ViewUtils.getRect(color, radius));

        View emptyView = new View(ctx);
        // The empty view takes 0.4 of the second line, so the visible bar covers 60% of it.
        secondLine.addView(emptyView, ViewUtils.linearParams(0,height, 0.4f));
    }
}
