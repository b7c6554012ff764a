/*
 * Holds the signed-in session in one static field that every thread can set, read, test or clear;
 * null means signed out.
 */
package com.garbevia.bestring.kds.signin;

/** Process-lifetime holder for the signed-in session. */
public final class SessionHolder {
    /**
     * Volatile, so a session set on one thread is visible to reads on any other thread without
     * locking.
     */
    private static volatile Session session;

    private SessionHolder() {}

    public static void set(Session s) { session = s; }
    public static Session get() { return session; }
    public static boolean isSignedIn() { return session != null; }
    public static void clear() { session = null; }
}
