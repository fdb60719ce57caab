/*
 * Checks the typed getters of Params over a string map. Present values are parsed and missing keys
 * give the default. A blank boolean gives the default, an unparsable number throws, and add makes
 * a new key visible through getAll.
 */
package com.daltetra.dip.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class ParamsTest {
    @Test
    public void typedReadsFallBackToDefaults() {
        Params p = new Params(Map.of("i", "12", "l", "9000000000", "b", "TRUE", "blank", " ", "bad", "x"));
        assertEquals(12, p.getIntParam("i", 3));
        assertEquals(3, p.getIntParam("missing", 3));
        assertEquals("dflt", p.getParam("missing", "dflt"));
        // The value is above the int maximum of 2147483647, so only the long getter can read it.
        assertEquals(9000000000L, p.getLongParam("l", 0));
        assertTrue(p.getBoolParam("b", false));
        assertTrue(p.getBoolParam("blank", true));
        assertThrows(NumberFormatException.class, () -> p.getIntParam("bad", 0));
        assertThrows(IllegalArgumentException.class, () -> p.getNonEmptyMandParam("missing"));
        p.add("added", "v");
        assertEquals("v", p.getAll().get("added"));
    }
}
