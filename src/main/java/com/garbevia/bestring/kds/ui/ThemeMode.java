/*
 * Stores the chosen theme mode as its enum name in a private shared-preferences file and turns it
 * into an AppCompatDelegate night mode. set saves and applies in one step, and applyStored
 * re-applies the saved choice. A missing or unreadable value falls back to automatic.
 */
package com.garbevia.bestring.kds.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.telemetry.KdsLog;

/**
 * A stored theme preference: automatic, day or night, applied through AppCompatDelegate.
 */
public final class ThemeMode {

    /**
     * The preference file and key under which the mode's enum name is stored.
     */
    private static final String PREFS = "kds_display";
    private static final String KEY_MODE = "mode";

    public enum Mode { AUTOMATIC, DAY, NIGHT }

    private ThemeMode() { }

    public static int delegateMode(Mode mode) {
        // Automatic follows the system setting; any other value also maps there through the
        // default branch.
        switch (mode) {
            case DAY:   return AppCompatDelegate.MODE_NIGHT_NO;
            case NIGHT: return AppCompatDelegate.MODE_NIGHT_YES;
            case AUTOMATIC:
            default:    return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
    }

    /** Cycles automatic -> day -> night -> automatic. */
    public static Mode next(Mode mode) {
        switch (mode) {
            case AUTOMATIC: return Mode.DAY;
            case DAY:       return Mode.NIGHT;
            case NIGHT:
            default:        return Mode.AUTOMATIC;
        }
    }

    /** String resource naming the mode. */
    public static int label(Mode mode) {
        switch (mode) {
            case DAY:   return R.string.kds_display_day;
            case NIGHT: return R.string.kds_display_night;
            case AUTOMATIC:
            default:    return R.string.kds_display_automatic;
        }
    }

    public static Mode get(Context context) {
        // When nothing has been stored yet, the default is the AUTOMATIC name, so a first launch
        // reads automatic.
        String stored = prefs(context).getString(KEY_MODE, Mode.AUTOMATIC.name());
        try {
            return Mode.valueOf(stored);
        } catch (IllegalArgumentException e) {
            // A stored string that matches no enum name reads as automatic instead of failing.
            return Mode.AUTOMATIC;
        }
    }

    /** Stores the mode and applies it. */
    public static void set(Context context, Mode mode) {
        // apply() writes in the background, while the mode takes effect right away below without
        // waiting for the write.
        prefs(context).edit().putString(KEY_MODE, mode.name()).apply();
        KdsLog.info("display", "theme set to " + mode.name().toLowerCase());
        apply(mode);
    }

    /** Applies the stored mode. */
    public static void applyStored(Context context) {
        apply(get(context));
    }

    private static void apply(Mode mode) {
        // The default night mode applies to the whole app, not just the calling screen.
        AppCompatDelegate.setDefaultNightMode(delegateMode(mode));
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used, so every caller reaches the same preference file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
