/*
 * Writes small registry XML files into a per-test temporary folder and opens them with
 * XmlRegistry. The tests cover typed reads, defaults for missing or malformed values, write-back
 * that survives reopening, refusal of writes in read-only mode, no .lock file left after a close
 * or a refused open, and a comment before the root element being skipped. The last test checks
 * XmlNode serialisation on its own.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlRegistryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * XCOORD holds 12x, which is not an integer, so reading it as an int has to fall back to the
	 * caller's default.
	 */
	private File profile() throws Exception {
		File f = tmp.newFile("registry.xml");
		FileOutputStream out = new FileOutputStream(f);
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<registry><header><version type=\"S\">1.2</version></header>"
				+ "<local><user><Software><HOBSoftware><jwt><connbar>"
				+ "<SHOWING type=\"I\">1</SHOWING><XCOORD type=\"I\">12x</XCOORD><TITLE type=\"S\">Main</TITLE>"
				+ "</connbar></jwt></HOBSoftware></Software></user></local></registry>").getBytes("UTF-8"));
		out.close();
		return f;
	}

	@Test
	public void valueChangedWrittenBackAndReadAgain() throws Exception {
		File f = profile();
		XmlRegistry reg = new XmlRegistry(f, BaseRegistry.KEY_READ | BaseRegistry.KEY_WRITE, 0, "jwt");
		Node root = reg.getRootKey(7);
		assertEquals(1, reg.getIntAt(root, "connbar", "SHOWING", -1));
		assertEquals("Main", reg.getStringAt(root, "connbar", "TITLE", null));
		Node bar = reg.getSubKey(root, "connbar", BaseRegistry.KEY_READ | BaseRegistry.KEY_WRITE);
		reg.setInt(bar, "SHOWING", 5);
		// The angle brackets and ampersand must be escaped on write and restored on read for the
		// round trip to match.
		reg.setString(bar, "TITLE", "A <&> B");
		reg.closeKey(bar);
		// flush writes the changes out; after close, no lock file may remain beside the profile.
		reg.flush();
		reg.close();
		assertFalse(new File(f.getPath() + ".lock").exists());

		reg = new XmlRegistry(f, BaseRegistry.KEY_READ, 0, "jwt");
		root = reg.getRootKey(7);
		assertEquals(5, reg.getIntAt(root, "connbar", "SHOWING", -1));
		assertEquals("A <&> B", reg.getStringAt(root, "connbar", "TITLE", null));
		reg.close();
	}

	@Test
	public void missingAndMalformedValuesGiveDefaults() throws Exception {
		XmlRegistry reg = new XmlRegistry(profile(), BaseRegistry.KEY_READ, 0, "jwt");
		Node root = reg.getRootKey(7);
		assertEquals(42, reg.getIntAt(root, "connbar", "YCOORD", 42));
		assertEquals(-1, reg.getIntAt(root, "connbar", "XCOORD", -1));
		// A missing subkey gives the default, just as a missing value does.
		assertEquals(7, reg.getIntAt(root, "nosuchkey", "SHOWING", 7));
		// a read-only registry refuses writes
		try {
			reg.setInt(reg.getSubKey(root, "connbar", BaseRegistry.KEY_READ), "SHOWING", 2);
			// Reached only if setInt did not throw.
			assertTrue("write allowed", false);
		} catch (RegistryAccessException expected) {
		}
		reg.close();
	}

	/**
	 * newFile() with no name picks a unique one, so a single test can write several files.
	 */
	private File write(String xml) throws Exception {
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes("UTF-8"));
		out.close();
		return f;
	}

	@Test
	public void commentBeforeTheRootElementIsSkipped() throws Exception {
		XmlRegistry reg = new XmlRegistry(write("<!-- saved settings -->\n<registry><header><version type=\"S\">1.2</version></header>"
				+ "<local><user><Software><HOBSoftware><jwt><connbar><SHOWING type=\"I\">1</SHOWING>"
				+ "</connbar></jwt></HOBSoftware></Software></user></local></registry>"), BaseRegistry.KEY_READ, 0, "jwt");
		assertEquals(1, reg.getIntAt(reg.getRootKey(7), "connbar", "SHOWING", -1));
		reg.close();
	}

	@Test
	public void refusedFileLeavesNoLockBehind() throws Exception {
		// Version 2.0, where the readable files carry 1.2. The open is refused with
		// RegistryException and must still leave no lock file.
		File f = write("<registry><header><version type=\"S\">2.0</version></header></registry>");
		try {
			new XmlRegistry(f, BaseRegistry.KEY_READ | BaseRegistry.KEY_WRITE, 0, "jwt");
			assertTrue("newer version accepted", false);
		} catch (RegistryException expected) {
		}
		assertFalse(new File(f.getPath() + ".lock").exists());
	}

	@Test
	public void shortFormKeepsTextOfLeafElement() {
		XmlNode root = new XmlNode("registry");
		XmlNode title = new XmlNode("TITLE");
		title.setContent("Main");
		root.addChild(title);
		root.addChild(new XmlNode("EMPTY"));
		// With this flag, a childless, empty element is written as <EMPTY/>, while an element with
		// text keeps its open and close tags.
		String xml = root.toXmlString(XmlNode.OUTPUT_EMPTY_SIMPLE_ELEMENTS_IN_SHORT_FORM);
		assertTrue(xml, xml.indexOf("<TITLE>Main</TITLE>") >= 0);
		assertTrue(xml, xml.indexOf("<EMPTY/>") >= 0);
	}
}
