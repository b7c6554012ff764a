package com.garbevia.bestring.kds.ui;

/**
 * Normalising what gets typed for the check against a guest's pickup
 * code.
 *
 * <p>The {@link #ALPHABET} has no {@code 0}, {@code 1}, {@code I},
 * {@code L} or {@code O}.
 */
public final class PickupCode {

    /** Length of a complete code. */
    public static final int LENGTH = 4;

    /** Digits and upper-case letters, without 0, 1, I, L and O. */
    public static final String ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";

    private PickupCode() {}

    /** Whether this character may appear in a code as typed. */
    public static boolean accepts(char c) {
        // The character is uppercased before the check, so 'a' is accepted while 'o' is not.
        return ALPHABET.indexOf(Character.toUpperCase(c)) >= 0;
    }

    /** Uppercases, drops anything outside the alphabet, and truncates to
     *  {@link #LENGTH} — so a pasted lowercase code still compares. */
    public static String normalise(String raw) {
        // A null input gives an empty string, which isComplete rejects.
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(LENGTH);
        // Stops once LENGTH characters are kept; for example "ab-c9xyz" becomes "ABC9".
        for (int i = 0; i < raw.length() && out.length() < LENGTH; i++) {
            char c = Character.toUpperCase(raw.charAt(i));
            if (accepts(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Whether {@code code} is non-null and exactly {@link #LENGTH} long;
     *  the string is only checked, not normalised. */
    public static boolean isComplete(String code) {
        // Checks length only, so pass the result of normalise to be sure every character is in the
        // alphabet.
        return code != null && code.length() == LENGTH;
    }
}
