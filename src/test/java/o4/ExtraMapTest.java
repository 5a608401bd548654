/*
 * Unit tests for ExtraMap's typed getters: absent keys, numbers and flags read from numbers or
 * text, list and plain map conversion, and whether a copy is independent of its source.
 */
package o4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

public class ExtraMapTest {

    /**
     * Getters without a default give null for an absent key; those with one return that default,
     * even an empty array.
     */
    @Test
    public void missingKeysGiveNullOrTheDefault() {
        ExtraMap map = new ExtraMap();
        assertNull(map.getString("a"));
        assertEquals("d", map.getString("a", "d"));
        assertNull(map.getInteger("a"));
        assertEquals(7, map.getInt("a", 7));
        assertNull(map.getFloat("a"));
        assertTrue(map.getBoolean("a", true));
        assertNull(map.getArray("a"));
        assertEquals(0, map.getArray("a", new Object[0]).length);
        assertNull(map.getMap("a"));
        assertNull(map.getBytes("a"));
        assertNull(map.getObject("a"));
    }

    @Test
    public void numbersAndFlagsAreReadFromNumbersAndText() {
        ExtraMap map = new ExtraMap();
        // The leading blank is expected to be skipped, so " 12" reads as 12.
        map.put("i", " 12");
        map.put("d", 3.7);
        // A decimal comma is expected to parse, so "1,5" reads as 1.5.
        map.put("f", "1,5");
        map.put("bad", "x");
        map.put("one", "1");
        map.put("zero", 0);
        assertEquals(Integer.valueOf(12), map.getInteger("i"));
        // A double read as an Integer is truncated: 3.7 gives 3, not 4, while getString gives
        // "3.7".
        assertEquals(Integer.valueOf(3), map.getInteger("d"));
        assertEquals(1.5f, map.getFloat("f"), 0f);
        // Unreadable text acts as an absent key: null, or the default passed to getInt or
        // getBoolean.
        assertNull(map.getInteger("bad"));
        assertEquals(-1, map.getInt("bad", -1));
        assertEquals("3.7", map.getString("d"));
        assertTrue(map.getBoolean("one", false));
        assertFalse(map.getBoolean("zero", true));
        assertTrue(map.getBoolean("bad", true));
    }

    @Test
    public void listsAndPlainMapsAreConverted() {
        ExtraMap map = new ExtraMap();
        map.put("list", Arrays.asList("a", "b"));
        map.put("map", new HashMap<>(Collections.singletonMap("k", "v")));
        // A List comes back from getArray as an Object[], and a plain HashMap comes back from
        // getMap as a value readable with getString.
        assertArrayEquals(new Object[]{"a", "b"}, map.getArray("list"));
        assertEquals("v", map.getMap("map").getString("k"));
    }

    @Test
    public void aCopyIsIndependentOfItsSource() {
        ExtraMap source = new ExtraMap();
        source.put("k", "v");
        ExtraMap copy = new ExtraMap(source);
        // Writing to the copy leaves the source unchanged, and a null source gives an empty map
        // instead of throwing.
        copy.put("k", "w");
        assertEquals("v", source.getString("k"));
        assertTrue(new ExtraMap(null).isEmpty());
    }
}
