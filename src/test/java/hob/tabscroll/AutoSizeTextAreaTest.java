/*
 * Checks that text an AutoSizeTextArea gets on the event thread after text set from another thread
 * is the text it keeps.
 */
package hob.tabscroll;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.TextArea;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class AutoSizeTextAreaTest {

  @Test
  public void eventThreadTextStaysOverAnOlderOne() throws Exception {
    final AutoSizeTextArea area = new AutoSizeTextArea("", 3, 20, TextArea.SCROLLBARS_NONE, 0, 0);
    final CountDownLatch hold = new CountDownLatch(1);
    // the event thread waits, so the text set here is still queued when it sets its own
    EventQueue.invokeLater(new Runnable() {
      public void run()
      {
        try {
          hold.await();
        } catch (InterruptedException e) {
        }
        area.setText("X");
      }
    });
    try {
      area.setText("P");
      assertEquals("P", area.getText());
    } finally {
      // Releasing the latch in finally lets the waiting event-thread task run even when the
      // assertion fails, so the queue is never left blocked.
      hold.countDown();
    }
    // An empty task queued behind the waiting one returns only after that one has run, so the last
    // check sees the event thread's text.
    EventQueue.invokeAndWait(new Runnable() {
      public void run()
      {
      }
    });
    assertEquals("X", area.getText());
  }
}
