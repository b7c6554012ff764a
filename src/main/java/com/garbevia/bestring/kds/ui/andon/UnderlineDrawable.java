/*
 * Draws a filled bar of a fixed pixel height along the bottom of the bounds it is given and leaves
 * the rest transparent; alpha and color filter go to its single Paint.
 */
package com.garbevia.bestring.kds.ui.andon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** OK surface: a bar of {@code heightPx} along the bottom edge; the rest stays transparent. */
public class UnderlineDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float heightPx;

    public UnderlineDrawable(int color, float heightPx) {
        this.heightPx = heightPx;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Nothing is drawn before bounds are set.
        if (b.isEmpty()) {
            return;
        }
        // The height is not clamped: with bounds 0 to 40 and heightPx 4 the bar covers y 36 to 40,
        // but a heightPx larger than the bounds reaches above b.top.
        canvas.drawRect(b.left, b.bottom - heightPx, b.right, b.bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
