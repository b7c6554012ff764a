package com.garbevia.bestring.kds.net;

import com.garbevia.bestring.kds.auth.CredentialStore;
import com.garbevia.bestring.kds.telemetry.KdsLog;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * As an interceptor this puts the stored token on every request. As an authenticator OkHttp calls
 * it on a 401 to mint a new token and retry.
 */
public final class VendorAuthenticator implements Interceptor, Authenticator {
    /**
     * Compared against responseCount. The first 401 counts 1 and is retried with a fresh token; a
     * 401 on that retry counts 2 and ends the attempt.
     */
    private static final int MAX_RETRIES = 1;

    private final CredentialStore credentials;
    private final TokenMinter minter;

    public VendorAuthenticator(CredentialStore credentials, TokenMinter minter) {
        this.credentials = credentials;
        this.minter = minter;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // With no stored token the request goes out without the header, and the resulting 401
        // reaches authenticate.
        String token = credentials.getAccessToken();
        Request request = token == null
                ? chain.request()
                : chain.request().newBuilder()
                        .header("Authorization", "Bearer " + token)
                        .build();
        return chain.proceed(request);
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // A 401 on a retry that already carried a freshly minted token: give up on this request
        // and leave the enrolment intact.
        if (responseCount(response) > MAX_RETRIES) {
            KdsLog.warn("api", "still 401 with a freshly minted token: "
                    + response.request().url().encodedPath() + " -- giving up on this request,"
                    + " enrolment left intact");
            return null;
        }

        String deviceId = credentials.getDeviceId();
        String deviceCredential = credentials.getDeviceCredential();
        // Without both enrolment values there is nothing to mint with. Returning null hands the
        // 401 back to the caller unchanged.
        if (deviceId == null || deviceCredential == null) return null;

        // Drop the token the server just rejected before asking for a new one.
        credentials.clearAccessToken();
        String fresh = minter.mintToken(deviceId, deviceCredential);
        if (fresh == null) {
            // The device credential itself was refused, so the enrolment is cleared.
            KdsLog.warn("api", "device credential refused; clearing the enrolment");
            credentials.clearAll();
            return null;
        }
        credentials.saveAccessToken(fresh);

        return response.request().newBuilder()
                .header("Authorization", "Bearer " + fresh)
                .build();
    }

    /**
     * Counts this response and every earlier one chained behind it: 1 for a first 401, 2 once a
     * retry was also refused.
     */
    private static int responseCount(Response response) {
        int count = 1;
        Response prior = response.priorResponse();
        while (prior != null) {
            count++;
            prior = prior.priorResponse();
        }
        return count;
    }

    /**
     * Mints an access token for a device. Returns null when the credential was refused.
     */
    public interface TokenMinter {
        String mintToken(String deviceId, String deviceCredential) throws IOException;
    }
}
