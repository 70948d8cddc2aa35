/*
 * Checks the German formatting helpers: dot thousands separators, whole blocks (299 gives 2),
 * seconds as m:ss or h:mm:ss with negatives as 0:00, and hours plus minutes.
 */
package de.melvelio.nnntracker.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormatTest {

    @Test
    void germanNumbersBlocksAndTimes() {
        assertEquals("1.234.567", Format.num(1234567));
        assertEquals("2 Blöcke", Format.blocks(299));
        assertEquals("2:05", Format.clock(125));
        assertEquals("1:02:05", Format.clock(3725));
        assertEquals("0:00", Format.clock(-5));
        assertEquals("1 h 2 min", Format.hours(3725));
        assertEquals("0 min", Format.hours(59));
    }
}
