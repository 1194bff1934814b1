/*
 * The constructor parses each dot-separated part once into an int array. compareTo then walks both
 * arrays in step, padding the shorter one with zeros.
 */
package com.melteVan.util;

/**
 * A dotted version string ("4.4.2") that compares part by part as numbers; missing parts count as 0.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(String version) {
        String[] items = version.trim().split("\\.");
        parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            parts[i] = leadingNumber(items[i]);
        }
    }

    /**
     * Uses only the digits at the start of a part, so "2beta" counts as 2 and "rc1" or an empty
     * part counts as 0. A digit run too long for an int throws NumberFormatException.
     */
    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                // For example, "4.4" against "4.4.2" compares 4 with 4, 4 with 4, then 0 with 2,
                // giving -1. "1.0" and "1" compare equal.
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }
}
