/*
 * Keeps this device's enrolment (credential, device id, company and location ids), a cached access
 * token and a station binding in one SharedPreferences. By default that store is an encrypted
 * file: key names are encrypted with AES-SIV and values with AES-GCM, under an AES-GCM master key.
 * Enrolment counts as present when the credential key exists, and binding counts as present when
 * the bound event id exists. Every write goes through apply(), so it is visible in memory at once
 * but reaches disk later. Clearing can target the token, the binding or everything.
 */
package com.garbevia.bestring.kds.auth;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class CredentialStore {

    /**
     * Name of the preferences file on disk; renaming it leaves earlier stored values unreachable.
     */
    private static final String FILE = "kds_credentials";
    private static final String KEY_DEVICE_CREDENTIAL = "deviceCredential";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_COMPANY_ID = "companyId";
    private static final String KEY_LOCATION_ID = "locationId";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    // The station binding.
    private static final String KEY_BOUND_COMPANY_ID = "boundCompanyId";
    private static final String KEY_BOUND_COMPANY_NAME = "boundCompanyName";
    private static final String KEY_BOUND_EVENT_ID = "boundEventId";
    private static final String KEY_BOUND_EVENT_NAME = "boundEventName";
    private static final String KEY_BOUND_LOCATION_ID = "boundLocationId";
    private static final String KEY_BOUND_LOCATION_NAME = "boundLocationName";

    private final SharedPreferences prefs;

    public CredentialStore(Context context) {
        // The application context is used so the store never holds a shorter-lived context such as
        // an Activity.
        prefs = open(context.getApplicationContext());
    }

    /** Uses the given SharedPreferences directly instead of the keystore-backed file. */
    public CredentialStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Builds or reopens the encrypted file. There is no plaintext fallback: a key or file failure
     * surfaces as an unchecked IllegalStateException, so the constructor itself throws.
     */
    private static SharedPreferences open(Context context) {
        try {
            MasterKey key = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            return EncryptedSharedPreferences.create(context, FILE, key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Secure credential storage is unavailable", e);
        }
    }

    /** True once this device has been enrolled (a credential is present). */
    public boolean isEnrolled() {
        // Only a missing key counts as not enrolled; a stored empty string reads as enrolled.
        return prefs.getString(KEY_DEVICE_CREDENTIAL, null) != null;
    }

    /**
     * All four values go into one edit, so they land together. Passing null for a string removes
     * that key, so saving a null credential leaves the device not enrolled.
     */
    public void saveEnrolment(String deviceCredential, String deviceId, long companyId, long locationId) {
        prefs.edit()
                .putString(KEY_DEVICE_CREDENTIAL, deviceCredential)
                .putString(KEY_DEVICE_ID, deviceId)
                .putLong(KEY_COMPANY_ID, companyId)
                .putLong(KEY_LOCATION_ID, locationId)
                .apply();
    }

    public String getDeviceCredential() {
        return prefs.getString(KEY_DEVICE_CREDENTIAL, null);
    }

    public String getDeviceId() {
        return prefs.getString(KEY_DEVICE_ID, null);
    }

    public long getLocationId() {
        // Returns 0 when nothing was saved, so 0 cannot be told apart from a stored location id of
        // 0.
        return prefs.getLong(KEY_LOCATION_ID, 0L);
    }

    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public void saveAccessToken(String token) {
        // A null token removes the key, after which getAccessToken returns null.
        prefs.edit().putString(KEY_ACCESS_TOKEN, token).apply();
    }

    public void clearAccessToken() {
        // Drops only the token; enrolment and binding are left intact.
        prefs.edit().remove(KEY_ACCESS_TOKEN).apply();
    }

    public long getCompanyId() {
        // As with the location id, 0 means never saved.
        return prefs.getLong(KEY_COMPANY_ID, 0L);
    }

    // --- Bindings ---

    public boolean isBound() {
        // Only the event id is checked, so a binding saved with a null event id reads as unbound
        // even though its other fields were written.
        return prefs.getString(KEY_BOUND_EVENT_ID, null) != null;
    }

    /**
     * Replaces all six binding fields in one edit; any null name or id removes that key rather
     * than storing null.
     */
    public void saveStationBinding(long companyId, String companyName, String eventId, String eventName,
                                   String locationId, String locationName) {
        prefs.edit()
                .putLong(KEY_BOUND_COMPANY_ID, companyId)
                .putString(KEY_BOUND_COMPANY_NAME, companyName)
                .putString(KEY_BOUND_EVENT_ID, eventId)
                .putString(KEY_BOUND_EVENT_NAME, eventName)
                .putString(KEY_BOUND_LOCATION_ID, locationId)
                .putString(KEY_BOUND_LOCATION_NAME, locationName)
                .apply();
    }

    public long getBoundCompanyId() {
        return prefs.getLong(KEY_BOUND_COMPANY_ID, 0L);
    }

    public String getBoundCompanyName() {
        return prefs.getString(KEY_BOUND_COMPANY_NAME, null);
    }

    public String getBoundEventId() {
        return prefs.getString(KEY_BOUND_EVENT_ID, null);
    }

    public String getBoundEventName() {
        return prefs.getString(KEY_BOUND_EVENT_NAME, null);
    }

    public String getBoundLocationId() {
        return prefs.getString(KEY_BOUND_LOCATION_ID, null);
    }

    public String getBoundLocationName() {
        return prefs.getString(KEY_BOUND_LOCATION_NAME, null);
    }

    public void clearStationBinding() {
        // Removes the binding keys only, so the device stays enrolled and keeps its token.
        prefs.edit()
                .remove(KEY_BOUND_COMPANY_ID)
                .remove(KEY_BOUND_COMPANY_NAME)
                .remove(KEY_BOUND_EVENT_ID)
                .remove(KEY_BOUND_EVENT_NAME)
                .remove(KEY_BOUND_LOCATION_ID)
                .remove(KEY_BOUND_LOCATION_NAME)
                .apply();
    }

    /** Wipes everything, including the enrolment credential. */
    public void clearAll() {
        // After this call isEnrolled and isBound both return false and every getter returns its
        // default.
        prefs.edit().clear().apply();
    }
}
