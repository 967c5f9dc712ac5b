/*
 * Orders wrapping long counters: greater means within shift after another, overflow included.
 */
package com.dorviza.util;

public class CyclicMath {

    public static boolean gt(long assuming, long than, long shift) {
        long shifted = than + shift;
        if (shifted > than) {
            return assuming > than && assuming <= shifted;
        } else {
            // Sum overflowed, so the window spans the MAX_VALUE-to-MIN_VALUE wrap.
            return assuming <= shifted || assuming > than;
        }
    }

    public static boolean gt(long assuming, long than) {
        return gt(assuming, than, Long.MAX_VALUE);
    }

}
