/*
 * Checks three small helpers: MapFlattener turning nested maps into dotted keys, StringHelper's
 * byte-to-hex conversion, and ValidatorUtil's parsers, which give null instead of throwing.
 */
package com.salesforce.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.salesforce.common.ValidatorUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;

class HelpersTest {

    @Test
    void mapFlattenerPrefixesWithTheParentKey() {
        Map<String, Object> nested = Map.of("a", 1, "b", Map.of("c", 2, "d", Map.of("e", "x")));
        // A nested key takes only its immediate parent's key as prefix: "e" under "d" under "b"
        // becomes "d.e". An empty map gives an empty map, and null gives null.
        assertEquals(Map.of("a", 1, "b.c", 2, "d.e", "x"), MapFlattener.flatten(nested));
        assertEquals(Map.of(), MapFlattener.flatten(Map.of()));
        assertNull(MapFlattener.flatten(null));
    }

    @Test
    void hexStringsPadEachByte() {
        // Each byte becomes two lowercase hex digits: 10 gives "0a", -1 gives "ff" and 0 gives
        // "00". A null array gives "".
        assertEquals("0aff00", StringHelper.byteArrayToHexString(new byte[] { 10, -1, 0 }));
        assertEquals("", StringHelper.byteArrayToHexString(null));
    }

    @Test
    void validatorParsesOrGivesNull() {
        // A leading plus sign is accepted, and trailing junk gives null.
        assertEquals(42L, ValidatorUtil.getAsLong("+42"));
        assertNull(ValidatorUtil.getAsLong("4x"));
        assertNull(ValidatorUtil.getAsLong(null));
        assertEquals(-7, ValidatorUtil.getAsInteger("-7"));
        // 3000000000 is beyond the int range, so it gives null.
        assertNull(ValidatorUtil.getAsInteger("3000000000"));
        // Booleans accept true/false in any case plus "1" and "0". Other words such as "yes" give
        // null.
        assertEquals(true, ValidatorUtil.getAsBoolean("TRUE"));
        assertEquals(true, ValidatorUtil.getAsBoolean("1"));
        assertEquals(false, ValidatorUtil.getAsBoolean("0"));
        assertNull(ValidatorUtil.getAsBoolean("yes"));
        assertNull(ValidatorUtil.getAsBoolean(null));
    }
}
