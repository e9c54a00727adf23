package hob.rdpsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hob.hltc.RdpConstants;
import hob.ui.ValueComponent;
import hob.ui.WidgetFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;

import org.junit.After;
import org.junit.Test;

/**
 * Builds a wizard page's form the way the logon page does, through the factory the startup
 * dialog is made with, and reads what it shows.
 */
public class FormPanelTest {

  private final Frame frame = new Frame("start");

  @After
  public void dispose() {
    frame.dispose();
  }

  private static void collect(Container c, StringBuffer labels, StringBuffer titles) {
    for (Component child : c.getComponents()) {
      if (child instanceof Label && child.isVisible()) {
        labels.append(((Label) child).getText());
      }
      titles.append(child.toString()).append('\n');
      if (child instanceof Container) {
        collect((Container) child, labels, titles);
      }
    }
  }

  private static String squeeze(String s) {
    return s.replaceAll("\\s", "");
  }

  @Test(timeout = 60000)
  public void formShowsPageTitleAndMessage() throws Exception {
    RdpConstants.initialize();
    WidgetFactory factory = DialogFactory.createDialog(frame, RdpConstants.startDialogTitle);
    ValueComponent root = factory.getLayout();

    FormPanel form = FormPanel.buildWithSize(root, "Center", RdpConstants.LOGON_TITLE, null, true, 20, 2);
    form.setMessage(RdpConstants.LOCK_MESSAGE, "/hob/hltc/lock.raw");
    frame.setSize(480, 320);
    frame.setVisible(true);
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        frame.validate();
      }
    });
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
      }
    });

    StringBuffer labels = new StringBuffer();
    StringBuffer titles = new StringBuffer();
    collect(frame, labels, titles);
    assertTrue(titles.toString(), titles.indexOf(",label=" + RdpConstants.LOGON_TITLE + "\n") >= 0);
    assertEquals(squeeze(RdpConstants.LOCK_MESSAGE), squeeze(labels.toString()));
  }
}
