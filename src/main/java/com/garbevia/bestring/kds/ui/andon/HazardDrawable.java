package com.garbevia.bestring.kds.ui.andon;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * STOP hazard surface: a solid fill across which darker diagonal stripes of width
 * {@code pitchPx} repeat every twice the pitch. A redundant pattern beyond hue.
 * Stripes are clipped to the bounds.
 */
public class HazardDrawable extends Drawable {
    /** Stripe ink: black at low alpha so it reads as a darker stripe on the fill. */
    private static final int STRIPE_ALPHA = 76; // ~30%

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stripe = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pitchPx;

    public HazardDrawable(int alertColor, float pitchPx) {
        this.pitchPx = pitchPx;
        fill.setColor(alertColor);
        fill.setStyle(Paint.Style.FILL);
        // Black at alpha 76 of 255 darkens the fill under each stripe.
        stripe.setColor(Color.argb(STRIPE_ALPHA, 0, 0, 0));
        stripe.setStyle(Paint.Style.STROKE);
        stripe.setStrokeWidth(pitchPx);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) {
            return;
        }
        canvas.drawRect(b, fill);
        // The clip keeps overhanging stripe ends inside the bounds. restoreToCount drops the clip
        // afterwards.
        int save = canvas.save();
        canvas.clipRect(b);
        // Diagonal stripes (bottom-left -> top-right) spaced along x.
        float step = pitchPx * 2f;
        // Each line rises by the full height over the same x distance, giving 45° stripes.
        // Starting at left minus height lets the first stripe reach the top-left corner. Running
        // past right by one step covers the right edge. For pitch 18, stripes are spaced 36px
        // apart.
        for (float x = b.left - b.height(); x < b.right + step; x += step) {
            canvas.drawLine(x, b.bottom, x + b.height(), b.top, stripe);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        stripe.setAlpha(STRIPE_ALPHA * alpha / 255);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        stripe.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return fill.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
