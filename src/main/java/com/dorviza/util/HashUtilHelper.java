/*
 * Conversions between raw bytes, lower-case hex text and longs; the long helpers build on the byte
 * helpers, so a long always maps to eight bytes or sixteen hex digits.
 */
package com.dorviza.util;

import java.nio.ByteBuffer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/*
 * Hex and long conversions behind HashUtil: lower-case hex, longs as 8 bytes big-endian.
 */
final class HashUtilHelper {

    private static final int LONG_BYTES = 8;

    static String bin2Hex(byte[] in) {
        return Hex.encodeHexString(in);
    }

    static byte[] hex2Bin(String hex) {
        try {
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            // Commons Codec rejects malformed input, such as a string of odd length or one with a
            // non-hex character; the checked DecoderException is rethrown unchecked with the input
            // in the message.
            throw new IllegalArgumentException("not a hex string: " + hex, e);
        }
    }

    static byte[] long2bytes(long in) {
        return ByteBuffer.allocate(LONG_BYTES).putLong(in).array();
    }

    static String long2hex(long in) {
        return bin2Hex(long2bytes(in));
    }

    static long hex2long(String in) {
        return bytes2long(hex2Bin(in));
    }

    static long bytes2long(byte[] in) {
        // Reads the first eight bytes and ignores any bytes after them. For example,
        // hex2long("00000000000000ff") decodes to seven zero bytes and 0xff, which gives 255.
        return ByteBuffer.wrap(in).getLong();
    }

    private HashUtilHelper() {
    }
}
