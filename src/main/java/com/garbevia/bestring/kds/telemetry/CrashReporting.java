package com.garbevia.bestring.kds.telemetry;

import android.content.Context;
import android.provider.Settings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Central place for the Crashlytics identity keys. The setters record the current values,
 * which are read at crash-report time.
 */
public final class CrashReporting {
    private CrashReporting() {}

    public static final String KEY_ENV = "env";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_COMPANY_ID = "company_id";
    public static final String KEY_LOCATION_ID = "location_id";
    public static final String KEY_ASSET_ID = "asset_id";
    public static final String KEY_CLERK_ID = "clerk_id";
    public static final String KEY_BUILD = "build";

    /** Set the custom keys decidable before sign-in: env, the device id (the ANDROID_ID,
     *  also Crashlytics' user id so crashes group per device), and the build number. */
    public static void applyIdentity(Context context) {
        // ANDROID_ID can come back null. In that case the user id and the device key are not set
        // by this call.
        String androidId = Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (androidId != null) {
            crashlytics.setUserId(androidId);           // group crashes per device
            crashlytics.setCustomKey(KEY_DEVICE_ID, androidId);
        }
        crashlytics.setCustomKey(KEY_ENV, "production");
        // The build is set as a number here, while the ids below are set as strings.
        crashlytics.setCustomKey(KEY_BUILD, 22);
    }

    public static void setAssetId(String assetId) { setKey(KEY_ASSET_ID, assetId); }

    public static void setCompanyId(Long companyId) {
        // A null id is passed through so that setKey can overwrite the key rather than leave the
        // previous value.
        setKey(KEY_COMPANY_ID, companyId == null ? null : String.valueOf(companyId));
    }

    public static void setLocationId(Long locationId) {
        setKey(KEY_LOCATION_ID, locationId == null ? null : String.valueOf(locationId));
    }

    public static void setClerkId(String clerkId) { setKey(KEY_CLERK_ID, clerkId); }

    private static void setKey(String key, String value) {
        // A null is written as "none". The key is always replaced, so a cleared id does not keep
        // an earlier company's or clerk's value.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value == null ? "none" : value);
    }
}
