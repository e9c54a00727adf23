/*
 * Checks BlockCodec on 40x40 screens painted with value 7 over a background. The differing areas
 * must come back as x, y, width, height quadruples, and a screen without background corners must
 * give a negative count. screen builds the pixels; encode runs the codec with that background and
 * trims its output to the count.
 */
package hob.hltc.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BlockCodecTest {

    private static final int BG = 0x102030;

    private static int[] screen(int[][] rects) {
        int[] pixels = new int[40 * 40];
        Arrays.fill(pixels, BG);
        // Each rect is {x, y, width, height}; row y starts at index y * 40.
        for (int[] r : rects)
            for (int y = r[1]; y < r[1] + r[3]; y++)
                Arrays.fill(pixels, y * 40 + r[0], y * 40 + r[0] + r[2], 7);
        return pixels;
    }

    private static int[] encode(int[] pixels) {
        BlockCodec c = new BlockCodec(40, 40);
        c.setValue(BG);
        int[] dest = new int[80];
        int n = c.encode(3, pixels, dest);
        // A negative count becomes null, which the refusal test expects.
        return n < 0 ? null : Arrays.copyOf(dest, n);
    }

    /** Separate areas give one rectangle each; an L-shaped area is split in two. */
    @Test
    public void splitsAreasIntoRectangles() {
        assertArrayEquals(new int[] {22, 20, 12, 10, 5, 5, 10, 8},
                encode(screen(new int[][] {{5, 5, 10, 8}, {22, 20, 12, 10}})));
        assertArrayEquals(new int[] {5, 5, 20, 8, 5, 13, 8, 12},
                encode(screen(new int[][] {{5, 5, 20, 8}, {5, 13, 8, 12}})));
    }

    /** A screen whose corners all differ from the background is refused at once. */
    @Test
    public void refusesScreenWithoutBackgroundCorners() {
        int[] pixels = screen(new int[][] {{0, 0, 40, 40}});
        assertEquals(null, encode(pixels));
    }
}
