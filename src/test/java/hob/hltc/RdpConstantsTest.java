package hob.hltc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RdpConstantsTest {

    /**
     * Every key is read from the bundle in one pass: a missing key or a String/String[] mismatch
     * throws before initialized is set. The labels and validators built from loaded texts show
     * the load order held.
     */
    @Test
    public void initializeLoadsEveryKey() {
        RdpConstants.initialize();
        assertTrue(RdpConstants.initialized);
        assertNotNull(RdpConstants.deleteLabel);
        // keyboardLayouts holds entries in pairs.
        assertEquals(0, RdpConstants.keyboardLayouts.length % 2);
        assertEquals(3, RdpConstants.errorLines.length);
        // Index 1 holding textdr shows the fields were filled in load order.
        assertEquals(RdpConstants.textdr, RdpConstants.sessionFields[1]);
        // The field name and the range 1 to 9 are filled into the validator's message.
        assertEquals("width must be a number from 1 to 9.",
            RdpConstants.sessionOptions.formatText("width", new Integer[] {1, 9}));
    }

    @Test
    public void parseSizeReadsEveryScreenSize() {
        for (String size : RdpConstants.screenSizes) {
            // Every listed size must be written "W x H" and parse back to the same text.
            int[] wh = RdpConstants.parseSize(size);
            assertNotNull(size, wh);
            assertEquals(size, wh[0] + " x " + wh[1]);
        }
        // Without spaces around the x, the text is not parsed.
        assertNull(RdpConstants.parseSize("1024x768"));
        // An unreadable width falls back to 800, while the height is kept.
        assertArrayEquals(new int[] {800, 768}, RdpConstants.parseSize("abc x 768"));
    }
}
