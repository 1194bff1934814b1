package com.melteVan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {

    private static int compare(String a, String b) {
        return new Version(a).compareTo(new Version(b));
    }

    @Test
    public void comparesPartByPartAsNumbers() {
        assertEquals(1, compare("10", "9"));
        assertEquals(-1, compare("4.4.2", "4.10"));
        assertEquals(1, compare("4.4.2", "4.4"));
        assertEquals(0, compare("5.0", "5"));
        assertEquals(-1, compare("7.1.1", "8"));
        assertEquals(0, compare("8.1.0-rc1", "8.1"));
    }
}
