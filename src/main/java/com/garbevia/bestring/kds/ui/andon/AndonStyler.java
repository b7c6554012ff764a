package com.garbevia.bestring.kds.ui.andon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.ui.AndonLevel;

/**
 * Centralized mapping of an {@link AndonLevel} to paintable status cues
 * (status is never color alone): a background per surface, the high-contrast
 * ink per level, and the redundant glyph per level.
 */
public class AndonStyler {
    private static final float CORNER_DP = 6f;
    private static final float UNDERLINE_DP = 6f;
    private static final float RING_DP = 3f;
    private static final float DASH_DP = 4f;

    // pitch classes (px values come from resolving at call time)
    public static final float PITCH_LAMP_DP = 14f;
    public static final float PITCH_PANEL_DP = 18f;
    public static final float PITCH_TILE_DP = 12f;

    private final Context context;

    public AndonStyler(Context context) {
        this.context = context;
    }

    /** Background drawable for a surface (lamp square, tile card, or panel) at this level. */
    public Drawable background(AndonLevel level, float pitchDp) {
        // Only STOP uses pitchDp, converted to px as its stripe width. OFF and any level not
        // listed fall back to the dashed outline.
        switch (level) {
            case OK:
                return new UnderlineDrawable(color(R.color.kds_ok), px(UNDERLINE_DP));
            case WARN:
                return solid(color(R.color.kds_warn));
            case UNKNOWN:
                return solid(color(R.color.kds_info));
            case STOP:
                return new HazardDrawable(color(R.color.kds_alert), px(pitchDp));
            case OFF:
            default:
                return outline(color(R.color.kds_hair));
        }
    }

    /** The high-contrast ink for text/icons on top of this level's surfaces. */
    public int ink(AndonLevel level) {
        switch (level) {
            case OK:
                return color(R.color.kds_ink);
            case WARN:
                return color(R.color.kds_warn_ink);
            case STOP:
                return color(R.color.kds_alert_ink);
            case UNKNOWN:
                return color(R.color.kds_info_ink);
            case OFF:
                return color(R.color.kds_ink2);
            default:
                return color(R.color.kds_ink);
        }
    }

    /** The redundant (non-color) glyph for this level — OK = filled circle, etc. */
    public Drawable glyph(AndonLevel level) {
        // The OK glyph takes the ok color. Every other level paints its glyph in that level's ink,
        // so it matches text on the same surface.
        int c = level == AndonLevel.OK ? color(R.color.kds_ok) : ink(level);
        return new GlyphDrawable(level, c, px(RING_DP));
    }

    private Drawable solid(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(px(CORNER_DP));
        return d;
    }

    private Drawable outline(int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.TRANSPARENT);
        d.setCornerRadius(px(CORNER_DP));
        // A 3dp ring dashed 4dp on and 4dp off. The int cast truncates the width, e.g. 3dp at
        // density 1.5 gives 4.5px, drawn as 4px.
        d.setStroke((int) px(RING_DP), strokeColor, px(DASH_DP), px(DASH_DP));
        return d;
    }

    private int color(int res) {
        return ContextCompat.getColor(context, res);
    }

    /**
     * Resolved on every call from the current display metrics. At density 2.0, 14dp gives 28px.
     */
    public float px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
