/*
 * Checks HashUtil against fixed digest, HMAC and AES vectors, round trips of its multi-block AES
 * form with and without gzip, and its conversions between bytes, hex, Base64, UUID strings and
 * longs. Each test feeds fixed or generated input and compares with expected output or with the
 * input after a round trip.
 */
package com.dorviza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

public class HashUtilTest {

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void digestsMatchKnownVectors() {
        // The message is passed in two parts, so the expected digest holds only if the parts are
        // hashed in order as one message.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                HashUtil.bin2Hex(HashUtil.sha256(utf8("a"), utf8("bc"))));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                HashUtil.bin2Hex(HashUtil.sha512(utf8("abc"))));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.bin2Hex(HashUtil.md5(utf8("abc"))));
    }

    @Test
    public void hmacsMatchKnownVectorsAndVerify() {
        // RFC 4231, test case 2
        byte[] key = utf8("Jefe");
        // The test-case message is split in two here, while verify below gets it whole; both agree
        // only if the parts are authenticated as one concatenated input.
        byte[] mac256 = HashUtil.hmac256(key, utf8("what do ya "), utf8("want for nothing?"));
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", HashUtil.bin2Hex(mac256));
        assertTrue(HashUtil.hmac256verify(mac256, HashUtil.hmac256Key(key), utf8("what do ya want for nothing?")));
        // Changing only the last character of the data must make verification fail.
        assertFalse(HashUtil.hmac256verify(mac256, HashUtil.hmac256Key(key), utf8("what do ya want for nothing!")));

        byte[] mac512 = HashUtil.hmac512(key, utf8("what do ya want for nothing?"));
        assertEquals("164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea250554"
                + "9758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737", HashUtil.bin2Hex(mac512));
        assertTrue(HashUtil.hmac512verify(mac512, HashUtil.hmac512Key(key), utf8("what do ya want for nothing?")));
        // A key differing only in the case of its first letter must not verify.
        assertFalse(HashUtil.hmac512verify(mac512, HashUtil.hmac512Key(utf8("jefe")),
                utf8("what do ya want for nothing?")));
    }

    @Test
    public void aesOneBlockMatchesFips197() {
        // Both hex strings decode to 16 bytes: one AES-128 key and one block.
        byte[] key = HashUtil.hex2Bin("000102030405060708090a0b0c0d0e0f");
        byte[] plain = HashUtil.hex2Bin("00112233445566778899aabbccddeeff");
        byte[] encrypted = HashUtil.aes128EncOneBlock(key, plain);
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", HashUtil.bin2Hex(encrypted));
        assertArrayEquals(plain, HashUtil.aes128DecOneBlock(key, encrypted));
        // A 15-byte block and a 15-byte key are rejected rather than padded.
        assertThrows(IllegalArgumentException.class, () -> HashUtil.aes128EncOneBlock(key, new byte[15]));
        assertThrows(IllegalArgumentException.class, () -> HashUtil.aes128Key(new byte[15]));
    }

    @Test
    public void aesStreamsRoundTripWithAndWithoutGzip() {
        // 100000 identical bytes compress well, so the gzip run yields ciphertext shorter than the
        // input while the plain run does not.
        byte[] data = new byte[100000];
        Arrays.fill(data, (byte) 'z');
        Key key = HashUtil.aes128KeyFrom("a shared secret");
        // Deriving a key from the same text twice gives equal keys, so both sides of a link can
        // derive it alone.
        assertEquals(key, HashUtil.aes128KeyFrom("a shared secret"));
        for (boolean gzip : new boolean[] {false, true}) {
            byte[] encrypted = HashUtil.aes128EncManyBlocks(key, data, gzip);
            assertArrayEquals(data, HashUtil.aes128DecManyBlocks(key, encrypted, gzip));
            // Two encryptions of the same data under the same key differ, so the output does not
            // depend on key and data alone.
            assertFalse(Arrays.equals(encrypted, HashUtil.aes128EncManyBlocks(key, data, gzip)));
            assertEquals(gzip, encrypted.length < data.length);
        }
        Key random = HashUtil.aes128Key();
        assertArrayEquals(data, HashUtil.aes128DecManyBlocks(random, HashUtil.aes128EncManyBlocks(random, data, false),
                false));
    }

    @Test
    public void uuidsHexBase64AndLongsConvert() {
        UUID uuid = UUID.randomUUID();
        // A UUID packs into 16 bytes and prints back as the same string; 15 bytes are rejected.
        byte[] bytes = HashUtil.uuid2Bytes(uuid.toString());
        assertEquals(16, bytes.length);
        assertEquals(uuid.toString(), HashUtil.bytes2uuidStr(bytes));
        assertThrows(IllegalArgumentException.class, () -> HashUtil.bytes2uuid(new byte[15]));

        // Hex output is lower case with two digits per byte, leading zero kept; input may mix
        // cases and any non-hex digit is refused.
        assertEquals("00ff7f", HashUtil.bin2Hex(new byte[] {0, (byte) 0xff, 0x7f}));
        assertArrayEquals(new byte[] {0, (byte) 0xff, 0x7f}, HashUtil.hex2Bin("00FF7f"));
        assertThrows(IllegalArgumentException.class, () -> HashUtil.hex2Bin("0g"));
        assertEquals("YWJj", HashUtil.binToBase64(utf8("abc")));
        assertArrayEquals(utf8("abc"), HashUtil.base64ToBin("YWJj"));

        // Most significant byte first; long2hex pads to 16 digits, and -2 round trips, so all 64
        // bits including the sign are kept.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, HashUtil.long2bytes(0x0102030405060708L));
        assertEquals("0000000000000001", HashUtil.long2hex(1L));
        assertEquals(-2L, HashUtil.hex2long(HashUtil.long2hex(-2L)));
        assertEquals(Long.MIN_VALUE, HashUtil.bytes2long(HashUtil.long2bytes(Long.MIN_VALUE)));
        assertNotEquals(HashUtil.long2hex(1L), HashUtil.long2hex(256L));
    }
}
