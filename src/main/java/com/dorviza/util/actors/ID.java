/*
 * Represents identifiers as byte arrays made of one or more 8-byte slots, created at random, by
 * folding a SHA-512 hash, or from a long. Frames are a short slot count followed by the raw bytes,
 * written by writeFrame and parsed by readFrame. Equality, ordering and xor treat the shorter id
 * as padded with trailing zeros, so ids that differ only by zero slots are equal and share a hash
 * code.
 */
package com.dorviza.util.actors;

import com.dorviza.util.HashUtil;
import com.dorviza.util.ThreadLocalResources;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ID implements Serializable, Comparable<ID> {
	/**
	 * Each id's length is a positive multiple of this; the constructor enforces it.
	 */
	private static final int ID_SLOT_LENTGH = 8;

	private static final int DEFAULT_ID_SLOTS = 1;
	private static final int DEFAULT_ID_LENTGH = ID_SLOT_LENTGH;

	/**
	 * Because comparison zero-pads, any all-zero id of any length equals this one-slot id.
	 */
	public static final ID ZERO = new ID(new byte[DEFAULT_ID_LENTGH]);

	private static final long serialVersionUID = -8212802496896402408L;
	private final byte[] bytes;

	public static ID newRandomID() {
		return newRandomID(DEFAULT_ID_SLOTS);
	}

	/**
	 * Slot counts below 1 become 1; the array is filled 4 bytes per generateSeed call and redrawn
	 * while it equals ZERO.
	 */
	public static ID newRandomID(int slots) {
		slots = Math.max(1, slots);
		byte[] array = new byte[ID_SLOT_LENTGH * slots];
		ID out = null;

		do {
			ByteBuffer helper = ByteBuffer.wrap(array);
			while (helper.hasRemaining()) {
				helper.put(
						ThreadLocalResources.getLocalSecureRandom().generateSeed(ID_SLOT_LENTGH / 2));
			}

			out = new ID(array);
		} while (ZERO.equals(out)); // never hand out the all-zero id

		return out;
	}

	/**
	 * SHA-512 yields 64 bytes, so eight 8-byte chunks are combined with xor8 into a one-slot id.
	 */
	public static ID hashedFromBytes(byte[] bytes) {
		byte[] hash = HashUtil.sha512(bytes);
		ByteBuffer helper = ByteBuffer.wrap(hash);

		byte[] compound = new byte[ID_SLOT_LENTGH];
		byte[] reader = new byte[ID_SLOT_LENTGH];

		for (int i = 0; i < hash.length; i += ID_SLOT_LENTGH) {
			helper.get(reader);
			compound = HashUtil.xor8(compound, reader);
		}

		return new ID(compound);
	}

	public static ID exact(long id) {
		return new ID(HashUtil.long2bytes(id));
	}

	/**
	 * A one-slot id writes 2 + 8 = 10 bytes, matching frameLength.
	 */
	public static void writeFrame(ID id, ByteBuffer buffer) {
		buffer
				.putShort(id.slots())
				.put(id.bytes.clone());
	}

	public static ID readFrame(ByteBuffer buffer) {
		// A slot count of 0 gives an empty array, which the constructor rejects.
		byte[] reader = new byte[buffer.getShort() * ID_SLOT_LENTGH];
		buffer.get(reader);
		return new ID(reader);
	}

	public static ID fromFrameBytes(byte[] bytes) {
		return readFrame(ByteBuffer.wrap(bytes));
	}

	private ID(byte[] bytes) {
		if (bytes.length == 0 || bytes.length % ID_SLOT_LENTGH != 0) {
			throw new IllegalArgumentException(
					"ID bytes need to be at least " + ID_SLOT_LENTGH + " bytes and a multiple of "
							+ ID_SLOT_LENTGH + " bytes");
		}
		// Cloned so later writes to the caller's array leave the id unchanged.
		this.bytes = bytes.clone();
	}

	public byte[] toFrameBytes() {
		byte[] out = new byte[frameLength()];
		ByteBuffer wrap = ByteBuffer.wrap(out);
		writeFrame(this, wrap);
		return out;
	}

	public int frameLength() {
		return bytes.length + 2;
	}

	public int length() {
		return bytes.length;
	}

	public short slots() {
		return (short) (bytes.length / ID_SLOT_LENTGH);
	}

	public ByteBuffer getBytes() {
		return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
	}

	@Override
	public int hashCode() {
		// XOR of 4-byte ints; zero padding adds only zeros, keeping hashCode consistent with
		// equals.
		ByteBuffer helper = getBytes();
		int hash = 0;

		while (helper.hasRemaining()) {
			hash ^= helper.getInt();
		}

		return hash;
	}

	@Override
	public String toString() {
		ByteBuffer helper = getBytes();
		byte[] readBuf = new byte[2];
		StringBuilder sb = new StringBuilder();
		// Prints two-byte groups in hex joined by colons, four groups per slot.
		helper.get(readBuf);
		sb.append(HashUtil.bin2Hex(readBuf));

		while (helper.hasRemaining()) {
			sb.append(":");
			helper.get(readBuf);
			sb.append(HashUtil.bin2Hex(readBuf));
		}

		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ID id = (ID) obj;
		return this.compareTo(id) == 0;
	}

	public ID xor(ID id) {
		byte[] myBytes = bytes;
		byte[] hisBytes = id.bytes;

		// The shorter array is zero-extended, so the result has the longer id's length.
		if (myBytes.length < hisBytes.length) {
			myBytes = Arrays.copyOf(myBytes, hisBytes.length);
		}

		if (myBytes.length > hisBytes.length) {
			hisBytes = Arrays.copyOf(hisBytes, myBytes.length);
		}

		return new ID(HashUtil.xor8(myBytes, hisBytes));
	}

	@Override
	public int compareTo(ID id) {
		byte[] myBytes = bytes;
		byte[] hisBytes = id.bytes;

		if (myBytes.length < hisBytes.length) {
			myBytes = Arrays.copyOf(myBytes, hisBytes.length);
		}

		if (myBytes.length > hisBytes.length) {
			hisBytes = Arrays.copyOf(hisBytes, myBytes.length);
		}

		for (int i = 0; i < myBytes.length; i++) {
			// Bytes compare unsigned, so 0x01 against 0xFF returns 1 - 255 = -254.
			int delta = (0xff & myBytes[i]) - (0xff & hisBytes[i]);

			if (delta != 0) {
				return delta;
			}
		}

		return 0;
	}
}
