/*
 * Checks that PixelFormat.findConverter picks a given PixelConverter class for each pair of
 * formats, and that the picked converter maps sample pixels to known values. check compares both
 * the whole-array convert, which works in place, and the per-pixel lookup. The last test covers
 * the short, packed-byte and byte output methods.
 */
package app.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PixelFormatTest {
	static final PixelFormat RGB24 = new PixelFormat(24, 0xff0000, 0xff00, 0xff, 0);
	static final PixelFormat BGR24 = new PixelFormat(24, 0xff, 0xff00, 0xff0000, 0);
	static final PixelFormat XRGB32 = new PixelFormat(32, 0xff0000, 0xff00, 0xff, 0);
	static final PixelFormat ARGB32 = new PixelFormat(32, 0xff0000, 0xff00, 0xff, 0xff000000);
	static final PixelFormat RGB555 = new PixelFormat(15, 0x7c00, 0x3e0, 0x1f, 0);
	static final PixelFormat RGB565 = new PixelFormat(16, 0xf800, 0x7e0, 0x1f, 0);
	static final PixelFormat RGB444 = new PixelFormat(12, 0xf00, 0xf0, 0xf, 0);
	static final PixelFormat PALETTE =
		new PixelFormat(RGB24, new int[] { 0x000000, 0xff0000, 0x00ff00, 0xffffff }, 0, 4);

	// converts through the converter findConverter picks, one pixel at a time and as an array
	private static PixelConverter check(PixelFormat dst, PixelFormat src, Class type, int[] in, int[] out) {
		PixelConverter c = dst.findConverter(src);
		assertEquals(type, c.getClass());
		// A copy, since convert overwrites its array and the original values are still needed for
		// lookup.
		int[] pixels = (int[]) in.clone();
		c.convert(pixels, 0, pixels.length);
		assertArrayEquals(out, pixels);
		for (int i = 0; i < in.length; i++)
			assertEquals(out[i], c.lookup(in[i]));
		return c;
	}

	@Test
	public void eachConverterGivesKnownPixels() {
		check(RGB24, RGB24, IdentityConverter.class, new int[] { 0x123456 }, new int[] { 0x123456 });
		check(ARGB32, XRGB32, OpaqueAlphaConverter.class, new int[] { 0x123456 }, new int[] { 0xff123456 });
		// Narrow fields widen by repeating their top bits: red 0x10 in 0x4210 becomes 0x10 << 3 |
		// 0x10 >> 2 = 0x84.
		check(RGB24, RGB555, Rgb555ToRgb888.class, new int[] { 0x7fff, 0x4210, 0x1f },
				new int[] { 0xffffff, 0x848484, 0xff });
		// In 0x0410 green 0x20 widens to 0x20 << 2 | 0x20 >> 4 = 0x82, while blue 0x10 becomes
		// 0x84.
		check(RGB24, RGB565, Rgb565ToRgb888.class, new int[] { 0xf800, 0x7e0, 0x0410 },
				new int[] { 0xff0000, 0xff00, 0x008284 });
		check(RGB24, BGR24, RedBlueSwapper.class, new int[] { 0x123456 }, new int[] { 0x563412 });
		// Narrowing keeps the top bits: 0x80 >> 3 = 0x10 per field, packed as 0x4000 | 0x200 |
		// 0x10 = 0x4210.
		check(RGB555, RGB24, Rgb888ToRgb555.class, new int[] { 0xffffff, 0x808080, 0x00ff00 },
				new int[] { 0x7fff, 0x4210, 0x03e0 });
		check(RGB565, RGB24, Rgb888ToRgb565.class, new int[] { 0x808080, 0x00ff00 },
				new int[] { 0x8410, 0x07e0 });
		check(RGB24, PALETTE, PaletteConverter.class, new int[] { 1, 3 }, new int[] { 0xff0000, 0xffffff });
		check(PALETTE, RGB24, NearestColorConverter.class, new int[] { 0xfe0101, 0x10f010, 0xeeeeee, 0x010101 },
				new int[] { 1, 2, 3, 0 });
		// Here each 4-bit field moves to the top of its byte without repeating bits: 0x1 becomes
		// 0x10.
		check(RGB24, RGB444, ShiftDownConverter.class, new int[] { 0x123 }, new int[] { 0x102030 });
		// Keeps the top nibble of each byte: 0x12, 0x34 and 0x56 give 1, 3 and 5.
		check(RGB444, RGB24, ShiftUpConverter.class, new int[] { 0x123456 }, new int[] { 0x135 });
		// red widens, green narrows, blue widens
		check(new PixelFormat(16, 0xff00, 0xc0, 0x3f, 0), RGB444, BitPermuter.class,
				new int[] { 0x123, 0xfff }, new int[] { 0x100c, 0xf0fc });
		// Green narrows from 6 to 5 bits while red and blue keep 5: 0xf81f has red and blue at
		// 0x1f and green 0, giving 0x7c1f.
		check(RGB555, RGB565, ChainedConverter.class, new int[] { 0xffff, 0xf81f }, new int[] { 0x7fff, 0x7c1f });
	}

	@Test
	public void eightBitMaskFormatIsNoPalette() {
		// An 8-bit format with masks is handled as direct colour: 3-bit red 7 lands at 0xe0 and
		// 2-bit blue 3 at 0xc0, with no bit repetition.
		check(RGB24, new PixelFormat(8, 0xe0, 0x1c, 0x3, 0), ShiftDownConverter.class, new int[] { 0xe0, 0x1c, 0x3 },
				new int[] { 0xe00000, 0xe000, 0xc0 });
	}

	@Test
	public void shortPackedAndByteOutputs() {
		short[] shorts = new short[2];
		// Pure red and pure blue become 0xf800 and 0x1f.
		RGB565.findConverter(RGB24).convertToShorts(new int[] { 0xff0000, 0x0000ff }, 0, 2, shorts, 0);
		assertArrayEquals(new short[] { (short) 0xf800, 0x1f }, shorts);

		byte[] packed = new byte[3];
		// Packed output puts blue first and red last in each 3-byte pixel.
		RGB24.findConverter(RGB555).convertToPacked(new int[] { 0x7c00 }, 0, 1, packed, 0);
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xff }, packed);

		byte[] swapped = { 1, 2, 3, 4, 5, 6 };
		// Swaps the first and third byte of each 3-byte pixel in place.
		RGB24.findConverter(BGR24).convertPacked(swapped, 0, 6);
		assertArrayEquals(new byte[] { 3, 2, 1, 6, 5, 4 }, swapped);

		byte[] indices = new byte[2];
		// Colours go to their nearest palette index: near-green to 2, light grey to 3.
		PALETTE.findConverter(RGB24).convertToBytes(new int[] { 0x00ee00, 0xf0f0f0 }, 0, 2, indices, 0);
		assertArrayEquals(new byte[] { 2, 3 }, indices);
	}
}
