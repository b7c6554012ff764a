package com.garbevia.bestring.kds.signin;

import java.io.IOException;
import java.util.List;

/**
 * The two identity checks sign-in needs, and only those two.
 *
 * <p>This is deliberately narrower than {@code VendorApi}: sign-in is handed an interface that
 * exposes the verbs it is allowed to call and nothing else.</p>
 */
public interface SignInGateway {

    /** Binds the client to the company used on later requests. */
    void useCompany(long companyId);

    /**
     * Exchanges the company credentials for the company and its events.
     *
     * @return the company and the events it holds, or {@code null} when the credentials are refused
     * @throws IOException the server denied the request, could not be checked, or could not be reached
     */
    Company authenticateCompany(String companyCode, String companyPassword) throws IOException;

    /**
     * Exchanges a clerk's sign-in for who they are and the stations they hold at the given event.
     *
     * @return the clerk and their stations, or {@code null} when the sign-in is refused
     * @throws IOException the server denied the request, could not be checked, or could not be reached
     */
    Clerk authenticateClerk(String login, String pin, String eventId) throws IOException;

    /** The company, resolved from the credentials the operator entered. */
    final class Company {
        /**
         * Carried unchanged into the Session built when sign-in finishes.
         */
        public final long companyId;
        public final String displayName;
        /** The events this company is running, in the order the server offered them. */
        public final List<Choice> events;

        public Company(long companyId, String displayName, List<Choice> events) {
            this.companyId = companyId;
            this.displayName = displayName;
            this.events = events;
        }
    }

    /** One pickable entry: an event or a station. */
    final class Choice {
        /**
         * Matched by exact string equality against a restored station's id, and an event's id is
         * what clerk sign-in sends as the event id.
         */
        public final String id;
        /** Short label shown over the card, or {@code null} when there is none. */
        public final String eyebrow;
        public final String name;
        public final String sub;

        public Choice(String id, String eyebrow, String name, String sub) {
            this.id = id;
            this.eyebrow = eyebrow;
            this.name = name;
            this.sub = sub;
        }
    }

    /** The clerk, resolved from the sign-in response. */
    final class Clerk {
        public final String id;
        public final String name;
        /**
         * Copied straight into the Session. Nothing in sign-in branches on it.
         */
        public final boolean admin;
        /** The stations this clerk holds at the event, in the order the server offered them. */
        public final List<Choice> locations;

        public Clerk(String id, String name, boolean admin, List<Choice> locations) {
            this.id = id;
            this.name = name;
            this.admin = admin;
            this.locations = locations;
        }
    }

    /**
     * The server denied the request.
     *
     * <p>The presenter tells it apart from a plain {@code null} (credentials that do not match
     * anything).</p>
     */
    final class RequestRejectedException extends IOException {
        /**
         * A subclass of IOException, so the presenter catches it before the general IOException.
         * Caught after it, the rejection would show as unreachable.
         */
        public RequestRejectedException(String message) {
            super(message);
        }
    }

    /**
     * The server is up but cannot check the credentials yet. The presenter owns the
     * operator-facing copy.
     */
    final class CannotVerifyException extends IOException {
        /**
         * Same catch-order rule as RequestRejectedException. This one is reported with the
         * cannot-verify copy.
         */
        public CannotVerifyException(String message) {
            super(message);
        }
    }

    /** The credentials matched a clerk who holds no station at this event. */
    final class NoLocationsException extends IOException {
        /**
         * The presenter shows the same message for this as for a clerk who comes back with an
         * empty station list.
         */
        public NoLocationsException(String message) {
            super(message);
        }
    }
}
