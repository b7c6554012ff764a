package com.garbevia.bestring.kds.signin;

import android.content.Context;

import com.garbevia.bestring.kds.R;

/**
 * Picks the gateway this build signs in against.
 *
 * <p>If {@code online_ordering_api_url} is configured, a live {@link HttpSignInGateway} that calls it.
 * Otherwise the demo gateway, looked up by class name at runtime rather than referenced, so a build
 * without that class still compiles: {@code Class.forName} throws and the build falls through to
 * {@link RefusingGateway}, which never signs anyone in.
 */
public final class Gateways {

    /**
     * Read by reflection so a build without the demo class still compiles; only the name must
     * match.
     */
    private static final String DEMO_GATEWAY = "com.garbevia.bestring.kds.demo.DemoSignInGateway";

    private Gateways() {
    }

    public static SignInGateway forThisBuild(Context appContext) {
        String configured = appContext.getString(R.string.online_ordering_api_url);
        // A blank or whitespace-only value counts as unconfigured, and the live gateway gets the
        // trimmed value.
        if (configured != null && !configured.trim().isEmpty()) {
            return new HttpSignInGateway(configured.trim());
        }
        try {
            Class<?> demo = Class.forName(DEMO_GATEWAY);
            return (SignInGateway) demo.getDeclaredConstructor().newInstance();
        } catch (Exception noDemoBuild) {
            return new RefusingGateway();
        }
    }

    /**
     * The gateway for a build that has neither a configured API nor the demo gateway. It reports every
     * sign-in as refused, so that build plainly cannot sign anyone in.
     */
    static final class RefusingGateway implements SignInGateway {

        @Override
        public Company authenticateCompany(String companyCode, String companyPassword) {
            // Null is how a gateway reports a refusal, the same answer a 401 gives in the live
            // gateway.
            return null;
        }

        @Override
        public Clerk authenticateClerk(String login, String pin, String eventId) {
            return null;
        }

        @Override
        public void useCompany(long companyId) {
        }
    }
}
