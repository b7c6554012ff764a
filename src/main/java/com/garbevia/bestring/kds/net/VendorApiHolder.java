package com.garbevia.bestring.kds.net;

import android.content.Context;
import android.provider.Settings;

import com.garbevia.bestring.kds.R;
import com.garbevia.bestring.kds.auth.CredentialStore;

/**
 * The one place the app holds a {@link VendorApi}, together with the {@link CredentialStore}
 * it was built with, so every caller shares the same instance.
 */
public final class VendorApiHolder {

    private static volatile VendorApi instance;
    private static volatile CredentialStore credentials;

    private VendorApiHolder() {
    }

    /** Built lazily from the application context and the configured API URL. */
    public static synchronized VendorApi get(Context context) {
        // Only the first call's context is used; later callers get the same instance whatever
        // context they pass.
        if (instance == null) {
            // Using the application context means the shared instance holds no Activity.
            Context app = context.getApplicationContext();
            // credentials is assigned together with instance, so it is set whenever instance is.
            credentials = new CredentialStore(app);
            String baseUrl = app.getString(R.string.online_ordering_api_url);
            instance = new VendorApi(baseUrl, credentials);
        }
        return instance;
    }

    public static synchronized CredentialStore credentials(Context context) {
        get(context);
        // The get call just above ensures the store exists before it is returned.
        return credentials;
    }

    /** The Android ID, or "unknown-device" when there is none. */
    public static String deviceId(Context context) {
        String id = Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Every device without an Android ID reports this same fallback value.
        return (id == null || id.isEmpty()) ? "unknown-device" : id;
    }
}
