/*
 * Walks PNG chunks in a byte array, where each chunk is a 4-byte length, a 4-byte type, its data
 * and a 4-byte CRC. findChunk steps through chunks with nextChunk until the type matches. hasAlpha
 * combines the header's colour type with a tRNS search. crc32 computes the PNG CRC over a byte
 * range using a table built on first use.
 */
package ixtetec;

/*
 * Reads PNG chunk information.
 */
public final class PngChunks {
	private static int[] crcTable;

	private static void initCrcTable() {
		// The table is built once and then reused by every later crc32 call.
		if (crcTable == null) {
			int polynomial = 0xEDB88320;
			int[] table = new int[256];
			for (int i = 0; i < 256; i++) {
				int c = i;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) != 0) {
						c = polynomial ^ (c >>> 1);
					} else {
						c = c >>> 1;
					}
				}
				table[i] = c;
			}
			crcTable = table;
		}
	}

	/**
	 * Find a chunk with the provided type before end. Returns its offset, or -1 if there is none.
	 */
	public static int findChunk(byte[] data, int index, int end, int type) {
		// The index must point at the start of a chunk, and the chunk there is checked before any
		// step.
		while (readChunkType(data, index) != type) {
			if ((index = nextChunk(data, index, end)) == -1) {
				break;
			}
		}

		return index;
	}

	/**
	 * Finds the next chunk in the PNG data.
	 */
	private static int nextChunk(byte[] data, int offset, int end) {
		int chunkLength = readInt(data, offset);
		// The next chunk starts after 12 bytes of framing plus the data, so a length of 768 at
		// offset 33 gives 813.
		int next = offset + 4 + 4 + chunkLength + 4 /* crc */;
		// A chunk starting at or past end counts as none, which ends the search with -1.
		return (next >= end) ? -1 : next;
	}

	public static int readInt(byte[] data, int off) {
		return Bytes.readInt(data, off);
	}

	private static int readChunkType(byte[] data, int offset) {
		return Bytes.readInt(data, offset + 4);
	}

	private static int readColorType(byte[] data, int offset) {
		// Skips the 8-byte signature, the first chunk's length and type, the width, the height and
		// the bit depth to reach the colour type byte.
		return Bytes.readUnsignedByte(data, offset + 8 + 4 + 4 + 4 + 4 + 1);
	}

	public static boolean hasAlpha(byte[] data, int offset, int len) {
		int colorType;
		// Colour types 4 and 6 carry an alpha channel in every pixel.
		if ((colorType = readColorType(data, offset)) == 4 || colorType == 6) {
			return true;
		}

		if (findChunk(data, offset + 8, offset + len, PngChunks.Chunk_tRNS) != -1) {
			return true;
		}

		return false;
	}

	public static int crc32(byte[] data, int offset, int nextOffset) {
		initCrcTable();
		// Standard CRC-32, which starts with all bits set and inverts the result at the end.
		int c = 0xFFFFFFFF;
		for (int n = offset; n < nextOffset; n++) {
			c = crcTable[(c ^ data[n]) & 0xFF] ^ c >>> 8;
		}

		return c ^ 0xFFFFFFFF;
	}

	public final static int Chunk_PLTE = 1347179589;
	public final static int Chunk_tRNS = 1951551059;
}
