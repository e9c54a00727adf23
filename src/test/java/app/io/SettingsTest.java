/*
 * Checks that PropertyMap's typed getters fall back to the given default for absent or unparsable
 * values. getIntInRange clamps an out-of-range number to the bound (150 gives 100) but returns the
 * default for a malformed one. The test also pins down what a rejected putIntegerString leaves
 * behind.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void missingAndMalformedValuesFallBack() {
		PropertyMap map = new PropertyMap(8);
		map.put("PORT", "3389");
		map.put("COLORS", "16bit");
		map.put("SCALE", "150");
		map.put("SOUND", "maybe");
		map.put("FULL", "yes");

		assertEquals(3389, map.getInt("PORT", 0));
		assertEquals(-1, map.getInt("MISSING", -1));
		assertEquals(8, map.getInt("COLORS", 8));
		assertEquals(100, map.getIntInRange("SCALE", 50, 1, 100));
		assertEquals(50, map.getIntInRange("COLORS", 50, 1, 100));
		assertEquals(30, Settings.parsePercent(map.get("SCALE"), 30));
		assertTrue(map.getBoolean("SOUND", true));
		assertFalse(map.getBoolean("SOUND", false));
		assertTrue(map.getBoolean("FULL", false));

		assertFalse(map.putIntegerString("PORT", "33a"));
		assertEquals("3389", map.get("PORT"));
		assertTrue(map.isChanged("PORT", null));
		assertEquals(0, map.getInt("PORT", 0));
	}
}
