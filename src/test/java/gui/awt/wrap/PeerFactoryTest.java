/*
 * Builds widgets through PeerFactory on a real AWT Frame and checks what appears on screen. The
 * tests cover a dialog whose grid form lays out labels and fields in rows and which returns the
 * pressed button's index, a tab group showing only the selected page, and a list box reporting a
 * hidden column's width. JUnit creates a new instance per test, so each test gets its own frame,
 * which @After disposes; a display is required.
 */
package gui.awt.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hob.tabscroll.HotKeyButton;
import hob.ui.BaseComponent;
import hob.ui.ComboComponent;
import hob.ui.Constraint;
import hob.ui.Cell;
import hob.ui.GridComponent;
import hob.ui.IndexedTree;
import hob.ui.TreeContainer;
import hob.ui.ValueComponent;
import hob.ui.ValueHolder;
import hob.ui.WidgetFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;

import org.junit.After;
import org.junit.Test;

/**
 * Builds dialogs and tabs through the factory the application hands out.
 */
public class PeerFactoryTest {

  private final Frame frame = new Frame("root");
  // as DialogFactory.createDialog makes it
  private final WidgetFactory factory = new PeerFactory(frame, false);

  @After
  public void dispose() {
    frame.dispose();
  }

  /**
   * Searches depth-first through nested containers and returns the first HotKeyButton with that
   * label, or null. Calling equals on the label argument keeps a button with a null label from
   * throwing.
   */
  private static HotKeyButton findButton(Container c, String label) {
    for (Component child : c.getComponents()) {
      if (child instanceof HotKeyButton && label.equals(((HotKeyButton) child).getLabel())) {
        return (HotKeyButton) child;
      }
      if (child instanceof Container) {
        HotKeyButton b = findButton((Container) child, label);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  /**
   * The timeout ends the test if the dialog is never closed.
   */
  @Test(timeout = 60000)
  public void dialogShowsCellsInGridOrderAndReturnsPressedButton() throws Exception {
    ValueComponent[] content = new ValueComponent[1];
    // content is an out parameter: content[0] receives the container the form is placed in.
    IndexedTree dialog = factory.createFrame(factory.getLayout(), null, 0, "Logon",
        new String[] {"OK", "Cancel"}, 0, content);
    // The first array has two entries and the second three, matching the two columns and three
    // rows the Constraints below use.
    ValueComponent form = factory.createContainer(content[0], "Center", factory.createGrid(
        new Cell[] {new Cell(0, 0, 5), new Cell(1, 0, 0)},
        new Cell[] {new Cell(0, 0, 2), new Cell(0, 0, 2), new Cell(0, 0, 2)}));
    // Cells alternate label and field in each row, so index 2 * row is a label and 2 * row + 1 is
    // its field.
    final BaseComponent[] cells = {
      factory.createLabel(form, new Constraint(0, 0, 0x01), "User"),
      factory.createUnmaskedSpinner(form, new Constraint(1, 0, 0x41), 16, 0),
      factory.createLabel(form, new Constraint(0, 1, 0x01), "Password"),
      factory.createSpinner(form, new Constraint(1, 1, 0x41), 16, 0),
      factory.createLabel(form, new Constraint(0, 2, 0x01), "Mode"),
      factory.createStringSink(form, new Constraint(1, 2, 0x41)),
    };
    WidgetFactory.appendStrings((ComboComponent) cells[5], new String[] {"Full", "Window"});

    final Dialog window = (Dialog) ((BaseComponent) dialog).getValue();
    // One slot more than the cells, for the Cancel button's bounds.
    final Rectangle[] bounds = new Rectangle[cells.length + 1];
    // Stands in for the user while the main thread waits in getCount. It polls until the dialog
    // shows, then, on the event thread, records screen bounds (which need a showing component) and
    // presses Cancel.
    Thread user = new Thread() {
      public void run() {
        try {
          while (!window.isShowing()) {
            Thread.sleep(50);
          }
          EventQueue.invokeAndWait(new Runnable() {
            public void run() {
              for (int i = 0; i < cells.length; i++) {
                Component c = (Component) cells[i].getValue();
                bounds[i] = new Rectangle(c.getLocationOnScreen(), c.getSize());
              }
              HotKeyButton cancel = findButton(window, "Cancel");
              bounds[cells.length] = new Rectangle(cancel.getLocationOnScreen(), cancel.getSize());
              cancel.fireActionEvent(0);
            }
          });
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
    user.start();

    // Expected to return once the dialog closes, with 1, the index of Cancel among the button
    // labels.
    assertEquals(1, dialog.getCount());
    // join makes the bounds written on the other thread visible here.
    user.join();
    assertFalse(window.isVisible());
    for (int row = 0; row < 3; row++) {
      Rectangle label = bounds[2 * row];
      Rectangle field = bounds[2 * row + 1];
      assertTrue("field right of its label", field.x >= label.x + label.width + 5);
      assertTrue("label and field share the row", label.y < field.y + field.height && field.y < label.y + label.height);
      if (row > 0) {
        assertTrue("rows go down", label.y > bounds[2 * row - 2].y);
        assertEquals("fields stretch alike", bounds[1].width, field.width);
      }
    }
    // bounds[6] is the Cancel button and bounds[5] is the last field.
    assertTrue("buttons below the form", bounds[6].y > bounds[5].y + bounds[5].height);
  }

  @Test
  public void tabPanelShowsSelectedTab() {
    ValueHolder tabs = factory.createGroup((ValueComponent) factory.getLayout(), "Center");
    ValueComponent[] pages = new ValueComponent[3];
    for (int i = 0; i < pages.length; i++) {
      pages[i] = factory.createContainer(tabs, "Tab" + i, factory.readDefault(), (java.awt.Insets) null);
    }
    frame.setSize(300, 200);
    frame.setVisible(true);

    // Selects page 1 of the three.
    tabs.consume(new Integer(1));

    assertEquals(1, tabs.getValueCount());
    for (int i = 0; i < pages.length; i++) {
      assertEquals("page " + i, i == 1, ((Component) pages[i].getValue()).isVisible());
    }
  }

  @Test
  public void hiddenColumnReportsSavedWidth() {
    String[] labels = {"Name", "Size"};
    GridComponent table = factory.createListBox((ValueComponent) factory.getLayout(), "Center", labels, 32, 0);
    table.setIndices(labels, new int[] {200, 100});
    frame.setSize(400, 300);
    frame.setVisible(true);
    frame.validate();
    String[] names = new String[2];
    int[] shown = new int[2];
    // findIndices fills in the column names and their current widths; the frame was validated
    // first so that the widths are laid out.
    table.findIndices(names, shown);
    assertTrue(shown[1] > 0);

    // Hiding Size must not lose its width: findIndices still lists both columns and reports the
    // width Size had while it was shown.
    table.setFlag("Size", false);
    int[] widths = new int[2];
    assertEquals(2, table.findIndices(names, widths));
    assertEquals("Size", names[1]);
    assertEquals(shown[1], widths[1]);
  }
}
