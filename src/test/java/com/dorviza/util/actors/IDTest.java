/*
 * Checks ID: printing, ordering and xor, random ids of several 8-byte slots, framing into a buffer
 * and back, hashing of bytes, and refusal of a frame too short to hold an id.
 */
package com.dorviza.util.actors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class IDTest {

    @Test
    public void idsCompareFrameAndPrint() {
        ID one = ID.exact(1L);
        // An id is printed as four groups of four hex digits.
        assertEquals("0000:0000:0000:0001", one.toString());
        assertTrue(one.compareTo(ID.exact(2L)) < 0);
        assertTrue(ID.exact(256L).compareTo(ID.exact(255L)) > 0);
        assertEquals(ID.ZERO, one.xor(one));

        ID wide = ID.newRandomID(3);
        // Three slots give 24 bytes, so each slot is 8 bytes.
        assertEquals(24, wide.length());
        assertEquals(3, wide.slots());
        assertNotEquals(ID.ZERO, ID.newRandomID());
        ByteBuffer buffer = ByteBuffer.allocate(64);
        // Two frames written back to back read back in the same order, so each frame marks its own
        // length.
        ID.writeFrame(wide, buffer);
        ID.writeFrame(one, buffer);
        buffer.flip();
        assertEquals(wide, ID.readFrame(buffer));
        assertEquals(one, ID.readFrame(buffer));
        assertEquals(wide, ID.fromFrameBytes(wide.toFrameBytes()));
        // a shorter id compares as if padded with zeros
        assertTrue(ID.fromFrameBytes(new byte[] {0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0})
                .compareTo(one) == 0);

        // Hashing the same bytes gives equal ids, different bytes different ids.
        assertEquals(ID.hashedFromBytes(new byte[] {1}), ID.hashedFromBytes(new byte[] {1}));
        assertNotEquals(ID.hashedFromBytes(new byte[] {1}), ID.hashedFromBytes(new byte[] {2}));
        // A two-byte frame is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ID.fromFrameBytes(new byte[] {0, 0}));
    }
}
