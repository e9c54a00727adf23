/*
 * Builds the startup dialog's layout through DialogFactory, attaches a LogonPage to its centre
 * with load-balanced settings, shows the frame and then walks its component tree. collect writes
 * the text of each visible Label on its own line, and the toString of every component whatever its
 * visibility. The title is looked up in those toString lines, the field labels as whole label
 * lines, and the lock message in the label text with all whitespace removed.
 */
package hob.rdpsound;

import static org.junit.Assert.assertTrue;

import hob.hltc.RdpConstants;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/**
 * The logon page of the startup dialog, built through the factory the dialog is made with,
 * shows the texts it reads from RdpConstants.
 */
public class LogonPageTest {

  private final Frame frame = new Frame("start");

  @After
  public void dispose() {
    frame.dispose();
  }

  /**
   * Depth-first walk. A Label is added to labels only while visible, but every child goes into
   * shown, and containers are descended into whether or not they are visible.
   */
  private static void collect(Container c, StringBuffer labels, StringBuffer shown) {
    for (Component child : c.getComponents()) {
      if (child instanceof Label && child.isVisible()) {
        labels.append(((Label) child).getText()).append('\n');
      }
      shown.append(child.toString()).append('\n');
      if (child instanceof Container) {
        collect((Container) child, labels, shown);
      }
    }
  }

  /**
   * Removing all whitespace, including the newlines collect puts between labels, lets a message
   * wrapped over several labels still match.
   */
  private static String squeeze(String s) {
    return s.replaceAll("\\s", "");
  }

  @Test(timeout = 60000)
  public void pageShowsItsTitleLabelsAndLockMessage() throws Exception {
    RdpConstants.initialize();
    WidgetFactory factory = DialogFactory.createDialog(frame, RdpConstants.startDialogTitle);
    ValueComponent root = factory.getLayout();
    JwtClientBase host = new TestHost();
    Hashtable values = new Hashtable();
    values.put("CONNTYPE", "loadbalancing");
    RdpSettings2 settings = new RdpSettings2(values, null, null, host, "test", false);

    LogonPage page = new LogonPage();
    page.attach(root, "Center", settings);
    // a load-balanced connection without a user asks for the logon
    assertTrue(page.loadSettings(settings, false, 1, 0, 0));
    frame.setSize(480, 320);
    frame.setVisible(true);
    // validate runs on the event dispatch thread, and invokeAndWait returns only after it has
    // finished, so the layout is in place before the tree is read.
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        frame.validate();
      }
    });

    // Starting with a newline puts "\n" before the first label too, so the check below matches
    // whole lines such as "\nUser\n" and not parts of longer labels.
    StringBuffer labels = new StringBuffer("\n");
    StringBuffer shown = new StringBuffer();
    collect(frame, labels, shown);
    // AWT components such as Button end their toString with ",label=" and their label, so this
    // finds the component whose label is exactly the title.
    assertTrue(shown.toString(), shown.indexOf(",label=" + RdpConstants.LOGON_TITLE + "\n") >= 0);
    String text = labels.toString();
    String[] fields = {RdpConstants.USER_LABEL, RdpConstants.PASSWORD_LABEL,
        RdpConstants.DOMAIN_LABEL, RdpConstants.GATEWAY_PORT_LABEL};
    for (int i = 0; i < fields.length; i++) {
      assertTrue(fields[i] + " in " + text, text.indexOf("\n" + fields[i] + "\n") >= 0);
    }
    assertTrue(text, squeeze(text).indexOf(squeeze(RdpConstants.LOCK_MESSAGE)) >= 0);
  }
}
