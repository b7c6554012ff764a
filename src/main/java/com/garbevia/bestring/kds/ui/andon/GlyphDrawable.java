/*
 * Draws one status shape centred in its bounds, choosing the shape from the level given at
 * construction and painting it with one shared anti-aliased paint. The constructor fixes the
 * colour and ring width, while draw reads the bounds on every call, so the shape follows later
 * setBounds calls. Alpha and colour filter changes go straight to that paint and affect every
 * later draw.
 */
package com.garbevia.bestring.kds.ui.andon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.garbevia.bestring.kds.ui.AndonLevel;

/**
 * The redundant status glyph (color is never the only signal):
 * OK = a filled circle, WARN = a filled triangle, STOP = a filled
 * square, UNKNOWN = a diamond, OFF = an outlined ring. Painted in the level ink, so
 * the shape carries meaning independent of hue / color vision.
 */
public class GlyphDrawable extends Drawable {
    private final AndonLevel level;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float ringWidthPx;

    public GlyphDrawable(AndonLevel level, int color, float ringWidthPx) {
        this.level = level;
        this.ringWidthPx = ringWidthPx;
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) {
            return;
        }
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        // Using the shorter side keeps each shape square and inside the bounds: a 60x40 bound
        // gives s = 40, centred at the bound's centre.
        float s = Math.min(b.width(), b.height());
        switch (level) {
            case OK:
                // Each branch sets the style because the paint is shared and the OFF branch leaves
                // it in STROKE.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, s / 2f, paint);
                break;
            case WARN: {
                paint.setStyle(Paint.Style.FILL);
                float r = s / 2f;
                Path tri = new Path();
                tri.moveTo(cx, cy - r);
                tri.lineTo(cx + r, cy + r);
                tri.lineTo(cx - r, cy + r);
                tri.close();
                canvas.drawPath(tri, paint);
                break;
            }
            case STOP: {
                paint.setStyle(Paint.Style.FILL);
                float r = s / 2f;
                canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint);
                break;
            }
            case UNKNOWN: {
                paint.setStyle(Paint.Style.FILL);
                // A radius of 0.41 s makes both diagonals 0.82 s, so at s = 100 the diamond spans
                // 82 px each way.
                float r = s * 0.41f;
                Path dia = new Path();
                dia.moveTo(cx, cy - r);
                dia.lineTo(cx + r, cy);
                dia.lineTo(cx, cy + r);
                dia.lineTo(cx - r, cy);
                dia.close();
                canvas.drawPath(dia, paint);
                break;
            }
            case OFF:
            default:
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(ringWidthPx);
                // The stroke straddles the circle path, so subtracting the ring width keeps the
                // outer edge on the bounds: s = 40 and ring 3 give radius 18.5, outer edge 20.
                canvas.drawCircle(cx, cy, (s - ringWidthPx) / 2f, paint);
                break;
        }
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
        // Always translucent, since pixels outside the shape stay untouched even when the paint is
        // fully opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
