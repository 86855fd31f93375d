/*
 * Parses a version string into integer parts once, then compares part by part, padding the shorter
 * with zeros, so "1.2" equals "1.2.0" and "4.10" is above "4.9".
 */
package com.beldevio.android.appexe.utils;

/** A dotted version number ("4.10.2") ordered part by part as numbers; missing parts count 0. */
public class Version implements Comparable<Version> {
    private final int[] parts;

    /** Non-digits in a part are ignored ("2b" reads as 2). */
    public Version(String version) {
        // A null version throws NullPointerException; an empty one gives a single part 0.
        String[] texts = version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            String digits = texts[i].replaceAll("[^0-9]", "");
            // A part with more digits than an int holds throws NumberFormatException.
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }
}
