package com.dorviza.util;

import com.dorviza.util.log.LogFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Static helpers for digests, HMACs, AES, UUID and long conversions and compact string-list
 * encoding. Checked exceptions are rethrown unchecked, so only the stream methods declare
 * IOException.
 */
public final class HashUtil {

    private static final Logger log = LogFactory.getLogger(HashUtil.class);

    public static final String HMAC256 = "HmacSHA256";
    public static final String HMAC512 = "HmacSHA512";
    public static final String SHA256 = "SHA-256";
    public static final String SHA512 = "SHA-512";
    public static final String MD5 = "MD5";

    public static java.security.Key hmac256Key(byte[] forKey) {
        return new SecretKeySpec(forKey, HMAC256);
    }

    public static byte[] hmac256(byte[] forKey, byte[] data, byte[]... moreData) {
        return hmac256(hmac256Key(forKey), data, moreData);
    }

    /**
     * Data and then each moreData element are fed in order, so the result is the HMAC of their
     * concatenation: ("ab", "c") signs the same as ("a", "bc"). A fresh Mac per call keeps no
     * state between callers. A key the provider rejects ends as a RuntimeException.
     */
    public static byte[] hmac256(java.security.Key key, byte[] data, byte[]... moreData) {
        long before = System.currentTimeMillis();
        try {
            Mac mac = Mac.getInstance(HMAC256);
            mac.init(key);
            mac.update(data);
            for (byte[] oneAData : moreData) {
                mac.update(oneAData);
            }
            return mac.doFinal();
        } catch (NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "failed to find " + HMAC256 + " ???", e);
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            log.log(Level.SEVERE, "failed to find " + HMAC256 + " ???", e);
            throw new RuntimeException(e);
        } finally {
            // Runs on failure too, so every call logs its elapsed time at finest level.
            long after = System.currentTimeMillis();
            log.finest("Took[ms]: " + (after - before));
        }
    }

    /**
     * Recomputes the HMAC and compares with MessageDigest.isEqual, which does not stop at the
     * first differing byte. A signature of a different length gives false.
     */
    public static boolean hmac256verify(byte[] signature, java.security.Key key, byte[] data, byte[]... moreData) {
        return MessageDigest.isEqual(signature, hmac256(key, data, moreData));
    }

    public static java.security.Key hmac512Key(byte[] forKey) {
        return new SecretKeySpec(forKey, HMAC512);
    }

    public static byte[] hmac512(byte[] forKey, byte[] data, byte[]... moreData) {
        return hmac512(hmac512Key(forKey), data, moreData);
    }

    /**
     * Same contract as hmac256, with a 64-byte result.
     */
    public static byte[] hmac512(java.security.Key key, byte[] data, byte[]... moreData) {
        long before = System.currentTimeMillis();
        try {
            Mac mac = Mac.getInstance(HMAC512);
            mac.init(key);
            mac.update(data);
            for (byte[] oneAData : moreData) {
                mac.update(oneAData);
            }
            return mac.doFinal();
        } catch (NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "failed to find " + HMAC512 + " ???", e);
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            log.log(Level.SEVERE, "failed to find " + HMAC512 + " ???", e);
            throw new RuntimeException(e);
        } finally {
            long after = System.currentTimeMillis();
            log.finest("Took[ms]: " + (after - before));
        }
    }

    public static boolean hmac512verify(byte[] signature, java.security.Key key, byte[] data, byte[]... moreData) {
        return MessageDigest.isEqual(signature, hmac512(key, data, moreData));
    }

    /**
     * Digest of data followed by every moreData element, so splitting the input differently gives
     * the same 32-byte result.
     */
    public static byte[] sha256(byte[] data, byte[]... moreData) {
        long before = System.currentTimeMillis();
        try {
            MessageDigest md = MessageDigest.getInstance(SHA256);
            md.update(data);
            for (byte[] oneAData : moreData) {
                md.update(oneAData);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "failed to find " + SHA256 + " ???", e);
            throw new RuntimeException(e);
        } finally {
            long after = System.currentTimeMillis();
            log.finest("Took[ms]: " + (after - before));
        }
    }

    /**
     * As sha256, with a 64-byte result.
     */
    public static byte[] sha512(byte[] data, byte[]... moreData) {
        long before = System.currentTimeMillis();
        try {
            MessageDigest md = MessageDigest.getInstance(SHA512);
            md.update(data);
            for (byte[] oneAData : moreData) {
                md.update(oneAData);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "failed to find " + SHA512 + " ???", e);
            throw new RuntimeException(e);
        } finally {
            long after = System.currentTimeMillis();
            log.finest("Took[ms]: " + (after - before));
        }
    }

    public static String bin2Hex(byte[] in) {
        return HashUtilHelper.bin2Hex(in);
    }

    public static byte[] hex2Bin(String hex) {
        return HashUtilHelper.hex2Bin(hex);
    }

    /**
     * UUID.fromString rejects malformed text with IllegalArgumentException before any bytes are
     * built.
     */
    public static byte[] uuid2Bytes(String uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        return uuid2Bytes(UUID.fromString(uuid));
    }

    /**
     * Big-endian, most significant half first. For example, 00000000-0000-0001-0000-000000000002
     * gives zeros in bytes 0-6, 1 in byte 7, zeros in bytes 8-14 and 2 in byte 15. bytes2uuid
     * reverses this.
     */
    public static byte[] uuid2Bytes(UUID uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        try {
            // Sized to exactly the two longs written below.
            final ByteArrayOutputStream bout = new ByteArrayOutputStream(BYTES_128BIT);
            final DataOutputStream dout = new DataOutputStream(bout);
            dout.writeLong(uuid.getMostSignificantBits());
            dout.writeLong(uuid.getLeastSignificantBits());
            dout.close();
            return bout.toByteArray();
        } catch (Exception e) {
            log.log(Level.SEVERE, "should not occur", e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    public static String bytes2uuidStr(byte[] uuid) {
        return bytes2uuid(uuid).toString();
    }

    /**
     * Inverse of uuid2Bytes. The exact 16-byte check means both readLong calls always find their 8
     * bytes.
     */
    public static UUID bytes2uuid(byte[] uuid) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid cannot be null");
        }
        if (uuid.length != BYTES_128BIT) {
            throw new IllegalArgumentException("uuid must be exactly 16 bytes");
        }
        try {
            final ByteArrayInputStream bin = new ByteArrayInputStream(uuid);
            final DataInputStream din = new DataInputStream(bin);
            final long most = din.readLong();
            final long least = din.readLong();
            return new UUID(most, least);
        } catch (Exception e) {
            log.log(Level.SEVERE, "should not occur", e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    private static final String AES = "AES";
    /**
     * Single-block mode has no padding, so input and output are exactly one 16-byte block.
     */
    private static final String AES128OneBloc = AES + "/ECB/NoPadding";
    /**
     * Stream mode pads the payload to whole blocks, so the ciphertext is always 1 to 16 bytes
     * longer than its plaintext.
     */
    private static final String AES128Stream = AES + "/CBC/PKCS5Padding";

    /**
     * 128 / 8 = 16 bytes: the size of one AES block, an AES-128 key and a serialized UUID.
     */
    public static final int BYTES_128BIT = 128 / 8;
    /**
     * Buffer size for every buffered and gzip stream created here.
     */
    public static final int BUFFER_SIZE = 8192;

    /**
     * This will generate the AES key with use of a secure random number
     * generator.
     *
     * @return the key; it will be of length 128 bits and of type AES
     */
    public static java.security.Key aes128Key() {
        final byte[] keyHelper = new byte[BYTES_128BIT];
        new SecureRandom().nextBytes(keyHelper);
        return aes128Key(keyHelper);
    }

    /**
     * This turns a byte[] into a AES key.
     *
     * @param keyAsBytes - the byte representation of a 128 bit AES key
     * @return the key; it will be of length 128 bits and of type AES
     */
    public static java.security.Key aes128Key(byte[] keyAsBytes) {
        if (keyAsBytes == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        // Only 16-byte keys pass, so this never builds a 192- or 256-bit AES key.
        if (keyAsBytes.length != BYTES_128BIT) {
            throw new IllegalArgumentException("key must be exactly " + BYTES_128BIT + " bytes");
        }
        return new SecretKeySpec(keyAsBytes, AES);
    }

    /**
     * Derives a 16-byte key deterministically. The 32-byte SHA-256 of the seed is folded in half,
     * so key byte i = hash[i] ^ hash[i + 16]. The same seed always yields the same key.
     */
    public static java.security.Key aes128KeyFrom(byte[] seed) {
        if (seed == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        byte[] hash = sha256(seed);
        byte[] one = java.util.Arrays.copyOf(hash, BYTES_128BIT);
        byte[] two = java.util.Arrays.copyOfRange(hash, BYTES_128BIT, 32);
        byte[] xored = xor8(one, two);
        return new SecretKeySpec(xored, AES);
    }

    /**
     * This generates a AES key from a String
     *
     * @param seed - the string from which the key is to be generated
     * @return the key; it will be of length 128 bits and of type AES
     */
    public static java.security.Key aes128KeyFrom(String seed) {
        if (seed == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        try {
            // UTF-8 rather than the platform charset, so the same text gives the same key on every
            // machine.
            return aes128KeyFrom(seed.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            final String msg = "this should not occur";
            log.log(Level.SEVERE, msg, ex);
            throw new IllegalStateException(msg, ex);
        }
    }

    /**
     * This encrypts one block of data. The data to be encrypted needs to
     * contain exactly 128 bits and must not be larger or smaller; if you want
     * to encrypt more data then use the
     * {@link #aes128EncryptingOutputStream(java.security.Key, java.io.OutputStream, boolean)
     * } method.
     * <p>
     * It is assumed that the keys were generated with the
     * {@link #aes128Key() }, the {@link #aes128Key(byte[]) } or the
     * {@link #aes128KeyFrom(java.lang.String) } methods.
     *
     * @param key - the AES key. It must be the size of 128 bits.
     * @param data - the data to be encrypted. It must be the size of 128 bits
     * and must not be larger or smaller
     * @return the encrypted data
     */
    public static byte[] aes128EncOneBlock(byte[] key, byte[] data) {
        return aes128EncOneBlock(aes128Key(key), data);
    }

    /**
     * This encrypts one block of data. The data to be encrypted needs to
     * contain exactly 128 bits and must not be larger or smaller; if you want
     * to encrypt more data then use the
     * {@link #aes128EncryptingOutputStream(java.security.Key, java.io.OutputStream, boolean)
     * } method.
     * <p>
     * It is assumed that the keys were generated with the
     * {@link #aes128Key() }, the {@link #aes128Key(byte[]) } or the
     * {@link #aes128KeyFrom(java.lang.String) } methods.
     *
     * @param key - the AES key. It must be the size of 128 bits.
     * @param data - the data to be encrypted. It must be the size of 128 bits
     * and must not be larger or smaller
     * @return the encrypted data
     */
    public static byte[] aes128EncOneBlock(java.security.Key key, byte[] data) {
        // Only data is checked here. The key length is checked only when going through the byte[]
        // overload and aes128Key. Unchecked exceptions are rethrown as they are and checked ones
        // are wrapped.
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        if (data.length != BYTES_128BIT) {
            throw new IllegalArgumentException("data must be exactly " + BYTES_128BIT + " bytes");
        }
        try {
            final Cipher cipher = Cipher.getInstance(AES128OneBloc);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            log.log(Level.SEVERE, "should not occur", e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * This decrypts one block of data. The data to be decrypted needs to
     * contain exactly 128 bits and must not be larger or smaller; if you want
     * to decrypt more data then use the
     * {@link #aes128DecryptingInputStream(java.security.Key, java.io.InputStream, boolean)
     * } method.
     * <p>
     * It is assumed that the keys were generated with the
     * {@link #aes128Key() }, the {@link #aes128Key(byte[]) } or the
     * {@link #aes128KeyFrom(java.lang.String) } methods.
     *
     * @param key - the AES key. It must be the size of 128 bits.
     * @param encryptedData - the data to be decrypted. It must be the size of
     * 128 bits and must not be larger or smaller
     * @return the decrypted data
     */
    public static byte[] aes128DecOneBlock(byte[] key, byte[] encryptedData) {
        return aes128DecOneBlock(aes128Key(key), encryptedData);
    }

    /**
     * This decrypts one block of data. The data to be decrypted needs to
     * contain exactly 128 bits and must not be larger or smaller; if you want
     * to decrypt more data then use the
     * {@link #aes128DecryptingInputStream(java.security.Key, java.io.InputStream, boolean)
     * } method.
     * <p>
     * It is assumed that the keys were generated with the
     * {@link #aes128Key() }, the {@link #aes128Key(byte[]) } or the
     * {@link #aes128KeyFrom(java.lang.String) } methods.
     *
     * @param key - the AES key. It must be the size of 128 bits.
     * @param encryptedData - the data to be decrypted. It must be the size of
     * 128 bits and must not be larger or smaller
     * @return the decrypted data
     */
    public static byte[] aes128DecOneBlock(java.security.Key key, byte[] encryptedData) {
        if (encryptedData == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        if (encryptedData.length != BYTES_128BIT) {
            throw new IllegalArgumentException("data must be exactly " + BYTES_128BIT + " bytes");
        }
        try {
            final Cipher cipher = Cipher.getInstance(AES128OneBloc);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(encryptedData);
        } catch (Exception e) {
            log.log(Level.SEVERE, "should not occur", e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * This encrypts a stream of data. It is assumed that the keys were
     * generated with the {@link #aes128Key() }, the {@link #aes128Key(byte[])
     * } or the {@link #aes128KeyFrom(java.lang.String) } methods.
     * <p>
     * Optionally the data can be gzipped before encryption.
     *
     * @param key - the AES key. It must be the size of 128 bits.
     * @param encryptToHere - the stream that the encrypted data is to be
     * written to
     * @param gzip - should the data be gzipped before encryption?
     * @return the stream that the data should be written to before encryption
     * @throws IOException in case of IO issues
     */
    public static OutputStream aes128EncryptingOutputStream(java.security.Key key, OutputStream encryptToHere, boolean gzip) throws IOException {
        // Output layout: 16 bytes holding the random IV encrypted as one block, then CBC
        // ciphertext of 16 random prefix bytes followed by the payload, gzipped if asked.
        // aes128DecryptingInputStream reads exactly this layout.
        try {
            final byte[] initVector = new byte[BYTES_128BIT];
            final byte[] prePadding = new byte[BYTES_128BIT];
            final SecureRandom random = ThreadLocalResources.getLocalSecureRandom();
            random.nextBytes(initVector);
            random.setSeed(System.currentTimeMillis());
            random.nextBytes(prePadding);

            final BufferedOutputStream bout = new BufferedOutputStream(encryptToHere, BUFFER_SIZE);
            // The IV block is written ahead of the cipher stream so a reader can recover the IV
            // before any ciphertext.
            bout.write(aes128EncOneBlock(key, initVector));

            final Cipher cipher = Cipher.getInstance(AES128Stream);
            final IvParameterSpec iv = new IvParameterSpec(initVector);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            final CipherOutputStream cout = new CipherOutputStream(bout, cipher);
            // The random prefix goes through the cipher first; the decrypting side reads and
            // discards it.
            cout.write(prePadding);

            // gzip sits inside the cipher, so data is compressed, then encrypted. The caller must
            // close the returned stream. Closing flushes both buffers, finishes the gzip trailer,
            // lets the cipher write its final padded block and closes encryptToHere. Without it
            // the output is cut short.
            final OutputStream helper = gzip ? new GZIPOutputStream(cout, BUFFER_SIZE) : cout;
            return new BufferedOutputStream(helper, BUFFER_SIZE);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException ex) {
            final String msg = "this should not occur";
            log.log(Level.SEVERE, msg, ex);
            throw new IllegalStateException(msg, ex);
        }
    }

    /**
     * This decrypts a stream of data. It is assumed that the keys were
     * generated with the {@link #aes128Key() }, the {@link #aes128Key(byte[])
     * } or the {@link #aes128KeyFrom(java.lang.String) } methods.
     *
     * @param key - the AES key. It must be the size of 128 bits.
     * @param encryptedData - the data to be decrypted.
     * @param gunzip - should the data be gunzipped after decryption?
     * @return the stream that the data can be read from after decryption
     * @throws IOException in case of IO issues
     */
    public static InputStream aes128DecryptingInputStream(java.security.Key key, InputStream encryptedData, boolean gunzip) throws IOException {
        try {
            final byte[] initVector = new byte[BYTES_128BIT];
            final byte[] prePadding = new byte[BYTES_128BIT];
            final BufferedInputStream bin = new BufferedInputStream(encryptedData, BUFFER_SIZE);
            // One read must yield all 16 vector bytes. Empty or shorter input ends here with
            // IllegalArgumentException.
            int read = bin.read(initVector);
            if (read != initVector.length) {
                throw new IllegalArgumentException("cannot find initicialization vector");
            }
            // The first block is the IV encrypted under the same key, so a single-block decrypt
            // restores it.
            final byte[] decrypted = aes128DecOneBlock(key, initVector);

            final Cipher cipher = Cipher.getInstance(AES128Stream);
            final IvParameterSpec iv = new IvParameterSpec(decrypted);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            final CipherInputStream cin = new CipherInputStream(bin, cipher);
            // Reads and drops the 16 random prefix bytes the encrypting side wrote.
            // decrypted.length is 16, the prefix size.
            read = cin.read(prePadding);
            if (read != decrypted.length) {
                throw new IllegalArgumentException("cannot find prepadding");
            }
            // The gunzip flag must match the gzip flag used when encrypting. Closing the returned
            // stream also closes encryptedData.
            final InputStream helper = gunzip ? new GZIPInputStream(cin, BUFFER_SIZE) : cin;
            return new BufferedInputStream(helper, BUFFER_SIZE);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException ex) {
            final String msg = "this should not occur";
            log.log(Level.SEVERE, msg, ex);
            throw new IllegalStateException(msg, ex);
        }
    }

    /**
     * This xor's two array's of bytes in blocks of 8 bytes.
     *
     * @param first - the first array to xor. It must be of the same size as the
     * second array.
     * @param second - the second array to xor. It must be of the same size as
     * the first array.
     * @return the new array which is the result of xor'ing the two inputs
     */
    public static byte[] xor8(byte[] first, byte[] second) {
        // Null arrays fail here with NullPointerException. Two empty arrays pass both checks and
        // give an empty result.
        if (first.length != second.length) {
            throw new IllegalArgumentException("input arrays need to be of same length");
        }
        if (first.length % 8 != 0) {
            throw new IllegalArgumentException("input array length need to be a multiple of 8");
        }
        // Each get reads 8 bytes as one long. XOR is bitwise, so the result equals a byte-by-byte
        // XOR whatever the byte order.
        final LongBuffer inA = ByteBuffer.wrap(first).asLongBuffer();
        final LongBuffer inB = ByteBuffer.wrap(second).asLongBuffer();

        // Writes through outC land in bout's backing array, so bout.array() returns the result.
        final ByteBuffer bout = ByteBuffer.allocate(first.length);
        final LongBuffer outC = bout.asLongBuffer();

        try {
            // Equal lengths that are multiples of 8 mean neither input buffer can underflow.
            for (int i = 0; i < first.length; i += 8) {
                outC.put(inA.get() ^ inB.get());
            }

            return bout.array();

        } catch (BufferUnderflowException ex) {
            final String msg = "this should not occur";
            log.log(Level.SEVERE, msg, ex);
            throw new IllegalStateException(msg, ex);
        }

    }

    /**
     * This encrypts large blocks of data. Optionally the data can be gzipped
     * before encryption. It is assumed that the keys were generated with the
     * {@link #aes128Key() }, the {@link #aes128Key(byte[]) } or the
     * {@link #aes128KeyFrom(java.lang.String) } methods.
     *
     * @param key - the AES key. It must be the size of 128 bits.
     * @param data - the data to be encrypted.
     * @param gzip - should the data be gzipped before encryption?
     * @return the encrypted data
     */
    public static byte[] aes128EncManyBlocks(java.security.Key key, final byte[] data, boolean gzip) {
        // Without gzip, n payload bytes give 16 + (16 + n rounded down to a multiple of 16) + 16
        // bytes. For example, n = 10 gives 48 and n = 16 gives 64.
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final OutputStream helper = aes128EncryptingOutputStream(key, out, gzip);
            helper.write(data);
            // Close, not flush: only close completes gzip and the final padded cipher block.
            helper.close();
            return out.toByteArray();

        } catch (IOException ex) {
            final String msg = "this should not occur";
            log.log(Level.SEVERE, msg, ex);
            throw new IllegalStateException(msg, ex);
        }
    }

    /**
     * This decrypts large blocks of data. It is assumed that the keys were
     * generated with the {@link #aes128Key() }, the {@link #aes128Key(byte[])
     * } or the {@link #aes128KeyFrom(java.lang.String) } methods.
     *
     * @param key - the AES key. It must be the size of 128 bits.
     * @param encryptedData - the data to be decrypted.
     * @param gunzip - should the data be gunzipped after decryption?
     * @return the data
     */
    public static byte[] aes128DecManyBlocks(java.security.Key key, final byte[] encryptedData, boolean gunzip) {
        // Needs the same key and gzip flag used by aes128EncManyBlocks. IOUtils.copy reads the
        // decrypted stream to its end. Input shorter than 16 bytes throws
        // IllegalArgumentException.
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final InputStream helper = aes128DecryptingInputStream(key, new ByteArrayInputStream(encryptedData), gunzip);
            IOUtils.copy(helper, out);
            helper.close();
            out.close();
            return out.toByteArray();

        } catch (IOException ex) {
            final String msg = "this should not occur";
            log.log(Level.SEVERE, msg, ex);
            throw new IllegalStateException(msg, ex);
        }
    }

    public static byte[] long2bytes(long in) {
        return HashUtilHelper.long2bytes(in);
    }

    public static String long2hex(long in) {
        return HashUtilHelper.long2hex(in);
    }

    public static long hex2long(String in) {
        return HashUtilHelper.hex2long(in);
    }

    public static long bytes2long(byte[] in) {
        return HashUtilHelper.bytes2long(in);
    }

    /**
     * 16-byte digest of data followed by every moreData element.
     */
    public static byte[] md5(byte[] data, byte[]... moreData) {
        long before = System.currentTimeMillis();
        try {
            MessageDigest md = MessageDigest.getInstance(MD5);
            md.update(data);
            for (byte[] oneAData : moreData) {
                md.update(oneAData);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            log.log(Level.SEVERE, "failed to find " + MD5 + " ???", e);
            throw new RuntimeException(e);
        } finally {
            long after = System.currentTimeMillis();
            log.finest("Took[ms]: " + (after - before));
        }
    }

    public static byte[] base64ToBin(String base64) {
        // decodeBase64 accepts both the standard and the URL-safe alphabet, which is why
        // decompress can read what compress writes.
        return Base64.decodeBase64(base64);
    }

    public static String binToBase64(byte[] bin) {
        // Standard alphabet with '+' and '/', unlike compress, which uses the URL-safe one.
        return Base64.encodeBase64String(bin);
    }

    /**
     * This compresses the strings; in case that you want to e.g. later put the
     * result into an URL.
     *
     * Use {@link #decompress(java.lang.String) } to reverse the operation
     *
     * @param strings the data to compress. Each element has to be free of new
     * line character.
     * @return the compressed data
     */
    static String compress(List<String> strings) {
        // Each string is written followed by '\n' as separator, so an embedded newline would split
        // it when read back and is rejected instead. The result is gzip, then URL-safe Base64
        // without padding.
        try {
            ByteArrayOutputStream binaryout = new ByteArrayOutputStream();
            GZIPOutputStream gzipout = new GZIPOutputStream(binaryout);
            OutputStreamWriter writer = new OutputStreamWriter(gzipout, "UTF-8");
            try {
                for (String s : strings) {
                    if (s.contains("\n")) {
                        throw new IllegalArgumentException("strings cannot contain new line char");
                    }
                    writer.write(s);
                    writer.write("\n");
                }
            } finally {
                // Closing the writer finishes the gzip stream; reading the bytes before this would
                // miss the trailer. This also runs when a string is rejected.
                writer.close();
            }
            return Base64.encodeBase64URLSafeString(binaryout.toByteArray());

        } catch (IOException ex) {
            throw new IllegalStateException("should not occur", ex);
        }
    }

    /**
     * This decompresses the string that was compressed with
     * {@link #compress(java.util.List) }
     *
     * @param param the compressed string
     * @return all strings
     */
    static List<String> decompress(String param) {
        // readLine drops the separators, giving back the original elements in order. Input that
        // does not decode to a gzip stream surfaces as IllegalStateException.
        try {
            final List<String> out = new ArrayList<>();
            ByteArrayInputStream binaryin = new ByteArrayInputStream(Base64.decodeBase64(param));
            GZIPInputStream gzipin = new GZIPInputStream(binaryin);
            InputStreamReader reader = new InputStreamReader(gzipin, "UTF-8");
            BufferedReader br = new BufferedReader(reader);
            String s = null;
            while ((s = br.readLine()) != null) {
                out.add(s);
            }
            br.close();
            return out;
        } catch (IOException ex) {
            throw new IllegalStateException("issue when decoding paramter", ex);
        }
    }

    /**
     * Only static members, so no instances.
     */
    private HashUtil() {
    }
}
