package hob.metering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.tools.MessageDialog;
import app.tools.WrappedLabel;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Collections;

import meteringserver.MeteringServer;
import org.junit.Test;

public class MeteringClientTest {
	/**
	 * Returns the private "text" field of the first WrappedLabel found depth-first, or null.
	 */
	private static String text(Container c) throws Exception {
		for (Component child : c.getComponents()) {
			if (child instanceof WrappedLabel) {
				Field text = WrappedLabel.class.getDeclaredField("text");
				text.setAccessible(true);
				return (String) text.get(child);
			}
			String t = child instanceof Container ? text((Container) child) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/**
	 * Metering started as the session starts it (METERINGTYPE=tcp): the report reaches the metering
	 * server with the user and request 15 counted once; the stand-in refuses (closes without an
	 * acknowledgement), the client warns with its failure text, and ends when the session stops it.
	 */
	@Test(timeout = 60000)
	public void reportReachesServerWhichRefuses() throws Exception {
		MeteringServer server = new MeteringServer(0);
		String name = System.getProperty("user.name") + " (JWT User)";
		MeteringClient mc = MeteringClient.create("127.0.0.1", server.getPort(), name, null, null, 8);
		// One use of request 15 gives the map {15=1} in the report.
		mc.adjustRequest(15, true);
		MeteringServer.Report report = server.awaitReports(1, 30000).get(0);
		assertEquals(name, report.user);
		assertEquals(Collections.singletonMap(15, 1), report.requests);

		Window warning = null;
		// The warning opens by itself after the refusal, so the test polls until it shows. The
		// test timeout bounds the wait.
		while (warning == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof MessageDialog && w.isShowing())
					warning = w;
		}
		assertEquals("Metering failed.\nFor error details see the Java Console.\n"
				+ "Check whether user statistics are activated on the metering server.", text(warning));
		// WINDOW_CLOSING closes the warning as a user would.
		warning.dispatchEvent(new WindowEvent(warning, WindowEvent.WINDOW_CLOSING));
		while (warning.isDisplayable()) // the closed warning is disposed
			Thread.sleep(50);

		// the end of the session (RdpSession2.run)
		mc.adjustRequest(15, false);
		// The flag is set before wakeUp so the woken thread sees it and ends. The join is bounded.
		mc.stopRequested = true;
		mc.wakeUp();
		mc.join(25000);
		assertFalse(mc.isAlive());
		server.close();
	}
}
