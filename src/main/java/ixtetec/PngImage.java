/*
 * Builds a double-size image from PNG bytes that must contain a palette. decode first edits the
 * palette in place so that magenta 0xFF00FF works as a colour key: opaque magenta is nudged to
 * 0xFE00FE and palette entries with tRNS alpha below 255 become magenta. It then rewrites the
 * palette CRC, lets the platform decode the bytes, makes magenta pixels fully transparent when the
 * image has alpha, and enlarges the result with scale2x. The caller's byte array is changed.
 */
package ixtetec;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/*
 * An image decoded from palette PNG data and scaled up to twice its size.
 */
public final class PngImage {
	public Image image;
	public final int halfWidth, halfHeight;

	private PngImage(Image img) {
		image = img;
		// The image is doubled, so these halves equal the decoded PNG's own size.
		halfWidth = image.getWidth() / 2;
		halfHeight = image.getHeight() / 2;
	}

	public static PngImage fromBytes(byte[] data, int offset, int len) {
		return decode(data, offset, len);
	}

	private static PngImage decode(byte[] data, int offset, int len) {
		int pltIndex;
		if ((pltIndex = PngChunks.findChunk(data, offset + 8, offset + len, PngChunks.Chunk_PLTE)) == -1) {
			throw new RuntimeException("Not Implemented yet. No palette!");
		}

		int trnsIndex, trnsLength;
		if ((trnsIndex = PngChunks.findChunk(data, offset + 8, offset + len, PngChunks.Chunk_tRNS)) != -1) {
			// The tRNS data length is the number of palette entries given an alpha value, and
			// entries past it are treated as opaque.
			trnsLength = PngChunks.readInt(data, trnsIndex);
		} else {
			trnsLength = 0;
		}

		int pltLength = PngChunks.readInt(data, pltIndex);

		// With no tRNS chunk this offset is meaningless, but it is never read because trnsLength
		// is 0.
		int trnsOffset = trnsIndex + 4 + 4;
		int offset2 = pltIndex + 4 + 4;

		int shouldAdjustTransparency;
		for (int i = 0, count = pltLength / 3; i < count; i++) {
			// Reads four bytes and drops the last, so bytes FF 00 FF give 0xFF00FF.
			int rgb = Bytes.readInt(data, offset2) >>> 8;

			// A value of 1 marks an opaque entry, either past the tRNS data or with alpha 255.
			shouldAdjustTransparency = (i >= trnsLength || (Bytes.readUnsignedByte(data, trnsOffset + i) == 255)) ? 1 : 0;

			if (rgb == 0xFF00FF) {
				if (shouldAdjustTransparency != 0) { // move opaque magenta off the color key
					data[offset2] = (byte) 0xFE;
					data[offset2 + 1] = 0;
					data[offset2 + 2] = (byte) 0xFE;
				}
			} else if (shouldAdjustTransparency == 0) { // transparent palette entries become the color key
				data[offset2] = (byte) 0xFF;
				data[offset2 + 1] = 0;
				data[offset2 + 2] = (byte) 0xFF;
			}

			offset2 += 3;
		}

		// The CRC follows the data and covers the type and data, hence it starts at pltIndex + 4.
		final int crcOffset = pltIndex + 4 + 4 + pltLength;

		// recompute the palette chunk CRC after the edits above
		Bytes.writeInt(PngChunks.crc32(data, pltIndex + 4, crcOffset), data, crcOffset);

		final boolean alpha = PngChunks.hasAlpha(data, offset, len);

		Image image = Image.createImage(data, offset, len);
		final int originalWidth = image.getWidth();
		final int originalHeight = image.getHeight();

		int[] originalRgb = new int[originalWidth * originalHeight];

		image.getRGB(originalRgb, 0/* offset */, originalWidth/* scansize */, 0/* x */, 0/* y */, originalWidth/* width */,
				originalHeight/* height */);

		if (alpha) {
			for (int i = 0; i < originalRgb.length; i++) {
				// With alpha enabled, the colour key becomes fully transparent, alpha 0.
				if ((originalRgb[i] & 0x00FFFFFF) == 0x00FF00FF) {
					originalRgb[i] = 0x00FF00FF;
				}
			}
		}

		final int[] rgbData = scale2x(originalRgb, originalWidth, originalHeight);

		return new PngImage(Image.createRGBImage(rgbData, originalWidth * 2, originalHeight * 2, alpha));
	}

	public static PngImage fromResource(String resource) throws IOException {
		final byte[] data = ResourceReader.readResource(resource);

		return decode(data, 0, data.length);
	}

	// Scale2x: each pixel becomes a 2x2 block, using its up, left, right and down neighbours
	private static final int[] scale2x(int[] original, int width, int height) {
		final int scaleWidth = width << 1;
		final int[] scaled = new int[width * height * 4];

		// The four neighbour indices track i, starting one row up, one left, one right and one row
		// down.
		int upIndex = -width, leftIndex = -1, rightIndex = 1, downIndex = width;
		int p = 0;

		int a = 0, b = 0, c = 0, d = 0;
		for (int i = 0, length = original.length; i < length; i++) {
			try {
				// On the top row the pixel stands in for its missing upper neighbour.
				a = original[upIndex < 0 ? i : upIndex];

				// At column 0 the left index wraps to the previous row's last column, so the pixel
				// itself is used instead.
				b = original[leftIndex % width != width - 1 && leftIndex >= 0 ? leftIndex : i];

				// A right index at a new row's start means the pixel is in the last column.
				c = original[rightIndex % width == 0 ? i : rightIndex];

				d = original[downIndex >= original.length ? i : downIndex];

				p = original[i];
			} catch (ArrayIndexOutOfBoundsException ex) {
			}

			// y holds the column and x the row.
			int y = i % width;

			int x = i / width;

			// Gives the top-left cell of the 2x2 block. With width 3 and i 4, column 1 and row 1
			// give 2 + 12 = 14, which is row 2, column 2 of the 6-wide output.
			int e = y * 2 + x * width * 2 * 2;

			try {
				// Corners copy a matching pair of neighbours only when the up/down and left/right
				// pairs both differ. Otherwise the pixel is repeated.
				if (a != d && b != c) {
					scaled[e] = b == a ? b : p;
					scaled[1 + e] = a == c ? c : p;
					scaled[scaleWidth + e] = b == d ? b : p;
					scaled[1 + (scaleWidth + e)] = d == c ? c : p;
				} else {
					scaled[e] = p;
					scaled[1 + e] = p;
					scaled[scaleWidth + e] = p;
					scaled[1 + (scaleWidth + e)] = p;
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
			}

			leftIndex++;
			rightIndex++;
			upIndex++;
			downIndex++;
		}

		return scaled;
	}
}
