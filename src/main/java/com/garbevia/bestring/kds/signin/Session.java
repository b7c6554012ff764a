/*
 * Holds the identity of a finished sign-in as fields set once in the constructor and never
 * changed. Nothing here checks them, so null names or ids reach callers as given. Only the company
 * id is numeric; event, clerk and location ids are kept as strings.
 */
package com.garbevia.bestring.kds.signin;

/** The finished sign-in: company, event, clerk and the station this client runs. */
public final class Session {
    private final long companyId;
    private final String companyName;
    private final String eventId;
    private final String eventName;
    private final String clerkId;
    private final String clerkName;
    private final boolean admin;
    /**
     * The location is the station this client serves; the test helper builds this id from a
     * numeric location id with String.valueOf.
     */
    private final String locationId;
    private final String locationName;

    /**
     * Several neighbouring parameters are Strings, so swapped ids or names still compile.
     */
    public Session(long companyId, String companyName, String eventId, String eventName,
                   String clerkId, String clerkName, boolean admin,
                   String locationId, String locationName) {
        this.companyId = companyId;
        this.companyName = companyName;
        this.eventId = eventId;
        this.eventName = eventName;
        this.clerkId = clerkId;
        this.clerkName = clerkName;
        this.admin = admin;
        this.locationId = locationId;
        this.locationName = locationName;
    }

    public long getCompanyId() { return companyId; }
    public String getCompanyName() { return companyName; }
    public String getEventId() { return eventId; }
    public String getEventName() { return eventName; }
    public String getClerkId() { return clerkId; }
    public String getClerkName() { return clerkName; }
    public boolean isAdmin() { return admin; }
    public String getLocationId() { return locationId; }
    public String getLocationName() { return locationName; }
}
