/*
 * Draws a filled oval in the given colour and, on top of it, white bold text centred in the
 * drawable's bounds. The text is sized from those bounds at each draw. ColorGenerator supplies the
 * fill colour, either at random or fixed by a key.
 */
package nexus.appui.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nexus.appui.Theme;

/**
 * A coloured circle with white text centred in it (letter avatars). Without bounds or an intrinsic
 * size it draws at whatever bounds the view gives it; the text is half the circle's height.
 */
public class TextDrawable extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private TextDrawable(String text, int color) {
        super(new OvalShape());
        this.text = text;
        getPaint().setColor(color);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Theme.font_2);
        textPaint.setFakeBoldText(true);
    }

    public static TextDrawable getTextDrawable(String text, int color) {
        return new TextDrawable(text, color);
    }

    @Override
    public void draw(Canvas canvas) {
        // The oval is drawn first so the text lands on top. The text size is half the bounds'
        // height, for example 48 px for bounds 96 px high.
        super.draw(canvas);
        Rect r = getBounds();
        textPaint.setTextSize(r.height() / 2f);
        // This baseline centres the glyphs vertically. Ascent is negative, so with ascent -36 and
        // descent 10 the baseline sits 13 px below the centre.
        float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter are applied to the text paint as well, so the text fades and
        // tints with the circle.
        super.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        super.setColorFilter(cf);
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent because the area outside the oval stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Picks colours from a fixed palette: getColor gives the same colour for equal keys.
     */
    public static class ColorGenerator {
        public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
                0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6,
                0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65,
                0xffd4e157, 0xffffd54f, 0xffffb74d, 0xffa1887f, 0xff90a4ae));

        private final List<Integer> colors;
        private final Random random = new Random();

        private ColorGenerator(List<Integer> colors) {
            this.colors = colors;
        }

        public int getRandomColor() {
            return colors.get(random.nextInt(colors.size()));
        }

        public int getColor(Object key) {
            // The remainder can be negative, and abs brings it into 0..size-1: a hash of -20 over
            // 17 colours gives index 3. key must not be null.
            return colors.get(Math.abs(key.hashCode() % colors.size()));
        }
    }
}
