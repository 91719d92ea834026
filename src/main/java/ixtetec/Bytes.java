/*
 * Reads and writes 32-bit big-endian integers and single unsigned bytes at a given offset in a
 * byte array.
 */
package ixtetec;

/*
 * Reads and writes big-endian values in byte arrays.
 */
public final class Bytes {
	public static int readInt(byte[] data, int off) {
		// Masking each byte with 0xFF stops a negative byte from sign-extending over the higher
		// bits.
		return (data[off] & 0xFF) << 24 | (data[off + 1] & 0xFF) << 16 | (data[off + 2] & 0xFF) << 8 | (data[off + 3] & 0xFF);
	}

	public static int readUnsignedByte(byte[] data, int off) {
		return data[off] & 0xFF;
	}

	public static void writeInt(int value, byte[] data, int off) {
		// Each shift-and-cast keeps the low 8 bits, so the most significant byte is written first.
		data[off] = (byte) (value >> 24);
		data[off + 1] = (byte) (value >> 16);
		data[off + 2] = (byte) (value >> 8);
		data[off + 3] = (byte) value;
	}
}
