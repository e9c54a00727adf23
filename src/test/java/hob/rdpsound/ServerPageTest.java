/*
 * Attaches a ServerPage to a fresh dialog whose settings hold a two-entry _DIRECT_HISTORY. It
 * finds the page's text fields and list by walking the frame's component tree. It checks that the
 * list shows the newest entry first, with its port spelled out. It then selects the older entry,
 * passes the ItemEvent by hand and expects its address with port 3389 in the fields.
 */
package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hob.hltc.RdpConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Picking a server from the page's list of recent connections fills in its address and port.
 */
public class ServerPageTest {

  private final Frame frame = new Frame("start");

  @After
  public void dispose() {
    frame.dispose();
  }

  /**
   * Depth-first in component order, so found lists fields and lists as they appear on screen; the
   * test relies on address, port and list being the first three.
   */
  private static void collect(Container c, Vector found) {
    for (Component child : c.getComponents()) {
      if (child instanceof List || child instanceof TextField) {
        found.addElement(child);
      }
      if (child instanceof Container) {
        collect((Container) child, found);
      }
    }
  }

  @Test(timeout = 60000)
  public void selectingARecentServerFillsAddressAndPort() throws Exception {
    RdpConstants.initialize();
    JwtClientBase host = new TestHost();
    Hashtable values = new Hashtable();
    // Comma-separated history, oldest first; only the second entry carries its own port.
    values.put("_DIRECT_HISTORY", "first.example,second.example:3390");
    RdpSettings2 settings = new RdpSettings2(values, null, null, host, "test", false);

    ServerPage page = new ServerPage();
    page.attach(DialogFactory.createDialog(frame, "").getLayout(), "Center", settings);
    assertTrue(page.loadSettings(settings, false, 1, 0, 0));

    Vector found = new Vector();
    collect(frame, found);
    TextField address = (TextField) found.elementAt(0);
    TextField port = (TextField) found.elementAt(1);
    List recent = (List) found.elementAt(2);
    // the newest entry comes first
    assertEquals("second.example on port 3390", recent.getItem(0));
    assertEquals("first.example", recent.getItem(1));

    // A programmatic select fires no item event in AWT, so the handler is called directly with the
    // event a user click would give.
    recent.select(1);
    page.itemStateChanged(new ItemEvent(recent, ItemEvent.ITEM_STATE_CHANGED, recent.getItem(1),
        ItemEvent.SELECTED));
    assertEquals("first.example", address.getText());
    // The older entry had no port, so the field shows 3389 rather than the 3390 of the other
    // entry.
    assertEquals("3389", port.getText());
  }
}
