/*
 * Checks CyclicMath.gt as an order on longs that wrap around, and its three-argument form that
 * also bounds how far ahead the first value may be.
 */
package com.dorviza.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CyclicMathTest {

    @Test
    public void comparesAcrossTheWrapAround() {
        assertTrue(CyclicMath.gt(5, 3));
        assertFalse(CyclicMath.gt(3, 5));
        assertFalse(CyclicMath.gt(4, 4));
        // a counter that wrapped is still ahead
        assertTrue(CyclicMath.gt(Long.MIN_VALUE, Long.MAX_VALUE));
        assertFalse(CyclicMath.gt(Long.MAX_VALUE, Long.MIN_VALUE));
        assertTrue(CyclicMath.gt(Long.MIN_VALUE + 2, Long.MAX_VALUE - 2));
    }

    @Test
    public void staysWithinTheWindowAboveTheThreshold() {
        // With window 1, 4 is one step ahead of 3 and passes, while 5 is two steps ahead and
        // fails.
        assertTrue(CyclicMath.gt(4, 3, 1));
        assertFalse(CyclicMath.gt(5, 3, 1));
        assertFalse(CyclicMath.gt(2, 3, 10));
        assertTrue(CyclicMath.gt(Long.MIN_VALUE, Long.MAX_VALUE, 2));
        // MIN_VALUE + 2 is three steps ahead of MAX_VALUE, one beyond the window of 2.
        assertFalse(CyclicMath.gt(Long.MIN_VALUE + 2, Long.MAX_VALUE, 2));
    }
}
