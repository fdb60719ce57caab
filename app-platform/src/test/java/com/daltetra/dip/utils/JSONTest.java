/*
 * Checks the JSON utility. A list of DSSItemIdentifier subclasses is written with a type tag and
 * parsed back into the right subclasses. An unknown tag fails, and stablePrettyJson writes keys in
 * sorted order.
 */
package com.daltetra.dip.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.jupiter.api.Test;

public class JSONTest {
    @Test
    public void polyJsonHierarchyRoundTripsThroughItsTypeTag() {
        DSSBundleIdentifier bundle = new DSSBundleIdentifier();
        bundle.nodeId = "n1";
        bundle.projectKey = "P";
        bundle.bundleId = "v3";
        DSSProjectIdentifier project = new DSSProjectIdentifier();
        project.projectKey = "Q";

        String json = JSON.json(List.of(bundle, project));
        // The bundle identifier is expected to write its tag as a type property with the value
        // bundle.
        assertTrue(json.contains("\"type\":\"bundle\""), json);

        // The anonymous TypeToken subclass keeps the generic element type, so the parser resolves
        // each element to its subclass from the tag.
        List<DSSItemIdentifier> back = JSON.parse(json, new TypeToken<List<DSSItemIdentifier>>() {});
        assertEquals(DSSBundleIdentifier.class, back.get(0).getClass());
        assertEquals("v3", ((DSSBundleIdentifier) back.get(0)).bundleId);
        assertEquals(DSSProjectIdentifier.class, back.get(1).getClass());
        assertEquals("Q", ((DSSProjectIdentifier) back.get(1)).projectKey);
        assertEquals("type", JSON.getPolyJsonMeta(DSSBundleIdentifier.class).getTypeProperty());
        // A class with no polymorphic metadata, such as String, gives null.
        assertNull(JSON.getPolyJsonMeta(String.class));
    }

    @Test
    public void unknownTypeTagIsRefused() {
        assertThrows(JsonParseException.class, () -> JSON.parse("{\"type\":\"nope\"}", DSSItemIdentifier.class));
    }

    @Test
    public void stablePrettyJsonSortsKeys() {
        // Map.of has no fixed iteration order, so this exact string match checks both that keys
        // come out sorted and that the indentation is two spaces.
        assertEquals("{\n  \"a\": 2,\n  \"b\": 1\n}", JSON.stablePrettyJson(java.util.Map.of("b", 1, "a", 2)));
    }
}
