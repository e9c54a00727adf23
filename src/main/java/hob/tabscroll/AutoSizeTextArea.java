/*
 * A TextArea that can size itself to its text, moves setText calls from other threads onto the
 * event thread, and keeps a scrolling parent showing the caret. The mode bits are: 1 makes it
 * focus traversable, 2 reports the caret rectangle to a RectangleListener parent, and 4 makes
 * preferredSize fit the text. Each text change bumps revision, invalidates the area and posts a
 * "revalidate" callback event that carries that revision. accept acts only on the newest revision:
 * it validates the enclosing window and then reports the caret. The size fitted to the text is
 * cached against the text it was measured from.
 */
package hob.tabscroll;

import app.io.ActionCallback;
import app.io.CoreUtils;
import app.io.PlatformInfo;
import hob.ui.CallbackEvent;
import hob.ui.PointSupplier;
import hob.ui.RectangleListener;
import hob.ui.SwingUtils;
import hob.ui.WindowSupport;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.StringTokenizer;

public class AutoSizeTextArea
    extends TextArea
    implements PointSupplier, ActionCallback
{

  private static final Insets defaultInsets = createDefaultInsets();

  private final int options;
  /**
   * Taken off the row count in preferredSize(rows, columns) before the TextArea sizing runs.
   */
  private final int spaceWrapRows;
  /**
   * Paired with cachedSize, which stays valid only while the current text equals this string.
   */
  private String cachedText;
  private Dimension cachedSize;
  /**
   * Non-null only while a text set from another thread waits for the event thread; the runnable
   * compares it by identity.
   */
  private String pendingText;
  /**
   * Volatile because it is read in accept after a posted event; only the newest revision
   * acts.
   */
  private volatile int revision;

  /**
   * Windows line heights are taken one pixel shorter, so a font height of 15 counts as 14 per
   * line.
   */
  private static int platformAdjust(int value)
  {
    if (PlatformInfo.isWindows()) {
      return value - 1;
    }
    return value;
  }

  /**
   * Chosen once for all instances: 4 pixels a side on Windows, 3 when isUnixReserved holds, and 6
   * otherwise.
   */
  private static Insets createDefaultInsets()
  {
    if (PlatformInfo.isWindows())
      return new Insets(4, 4, 4, 4);
    if (PlatformInfo.isUnixReserved())
      return new Insets(3, 3, 3, 3);
    return new Insets(6, 6, 6, 6);
  }

  public AutoSizeTextArea(String text, int rows, int columns,
                          int sbOpt,
                          int mode,
			  int spaceWrapRows)
  {
    super(text, rows, columns, sbOpt);
    options = mode;
    this.spaceWrapRows = spaceWrapRows;
    enableEvents(AWTEvent.KEY_EVENT_MASK |
                 AWTEvent.TEXT_EVENT_MASK);
  }

  private boolean shouldScrollToCaret()
  {
    return (options & 2) != 0;
  }

  public boolean isFocusTraversable()
  {
    return (options & 1) != 0;
  }

  public TextListener getTextListener()
  {
    return textListener;
  }

  public void setRows(int rows)
  {
    super.setRows(rows);
    cachedSize = null;
  }

  public void setColumns(int columns)
  {
    super.setColumns(columns);
    cachedSize = null;
  }

  public void setFont(Font font)
  {
    super.setFont(font);
    cachedSize = null;
  }

  /**
   * Text another thread set, until the event thread shows it: the peer draws a new text under
   * the tree lock while the area's own lock is held, and the event thread holds the tree lock
   * when it asks the area for its text (validate, addNotify), so only the event thread sets it.
   */
  public void setText(String text)
  {
    if (EventQueue.isDispatchThread()) {
      // a text set here drops one that waits to be shown
      synchronized (this) {
        pendingText = null;
        super.setText(text);
      }
      return;
    }
    // A null text becomes "", because a null pendingText means nothing is waiting.
    final String shown = text != null ? text : "";
    synchronized (this) {
      pendingText = shown;
    }
    EventQueue.invokeLater(new Runnable() {
      public void run()
      {
        synchronized (AutoSizeTextArea.this) {
          // A later setText replaces pendingText with another object, or the event thread clears
          // it, so this stale runnable does nothing and only the last text set is shown.
          if (pendingText != shown)
            return;
          pendingText = null;
          AutoSizeTextArea.super.setText(shown);
        }
      }
    });
  }

  /**
   * The text, or the one another thread set last if it is not shown yet.
   */
  public synchronized String getText()
  {
    return pendingText != null ? pendingText : super.getText();
  }

  protected void processTextEvent(TextEvent evt)
  {
    super.processTextEvent(evt);
    // The counter rises before the post, so events posted earlier carry smaller numbers and accept
    // ignores them.
    int rev = ++revision;
    invalidate();
    WindowSupport.getInstance().postEvent2(
      new CallbackEvent("revalidate", this, new Integer(rev)));
  }

  protected void processKeyEvent(KeyEvent evt)
  {
    super.processKeyEvent(evt);
    scrollCaretIntoParent();
  }

  /**
   * Builds the caret rectangle in this area's coordinates, or returns null without font metrics or
   * when the caret lies past the text. For the text "ab\ncd" with the caret at 5, the tokens are
   * "ab", "\n", "cd", so line is "cd", newlines is 1 and y is one line height.
   */
  private Rectangle computeCaretBounds(int caretPos)
  {
    FontMetrics met = SwingUtils.fontMetricsOf(this);
    if (met == null) {
      return null;
    }
    String text = getText();

    if (caretPos > text.length()) {
      return null;
    }
    String cutText = text.substring(0, caretPos);
    StringTokenizer tok = new StringTokenizer(cutText, "\n", true);
    String line = "";
    int newlines = 0;
    while (tok.hasMoreTokens()) {
      line = tok.nextToken();
      if (line.equals("\n"))
	newlines++;
    }
    int strwidth = met.stringWidth(line);
    int lineHeight = platformAdjust(met.getHeight());
    int linePos = lineHeight * newlines;
    // At the end of the text a space stands in for the next character, so the width stays
    // positive.
    char nextChar = ' ';
    if (caretPos < text.length())
      nextChar = text.charAt(caretPos);
    int nextStringWidth = met.stringWidth(line + nextChar);
    Insets insets = defaultInsets;
    int aSpaceWidth = met.charWidth(' ');
    // x starts four space widths left of the caret, and the width covers the next character, that
    // margin and both insets.
    return new Rectangle(strwidth - (aSpaceWidth * 4),
			 linePos,
			 nextStringWidth - strwidth +
			 insets.left + insets.right +
			 aSpaceWidth * 4,
			 lineHeight + insets.top +
			 insets.bottom);
  }

  private void scrollCaretIntoParent()
  {
    // Nothing is computed unless mode bit 2 is set and the parent is a RectangleListener.
    if (!shouldScrollToCaret()) {
      return;
    }
    Container parentCont = getParent();
    if (!(parentCont instanceof RectangleListener)) {
      return;
    }
    RectangleListener parent = (RectangleListener) parentCont;
    int caretPos = getCaretPosition();
    Rectangle r = computeCaretBounds(caretPos);
    if (r != null) {
      parent.accept(r);
    }
  }

  public Dimension preferredSize(int rows, int columns)
  {
    // The space-wrap rows are taken off the row count before the normal preferred size is computed.
    return super.preferredSize(rows - spaceWrapRows, columns);
  }

  public Dimension preferredSize()
  {
    int rows = getRows();
    int columns = getColumns();
    Dimension defSize = super.preferredSize();

    int options = this.options;
    // Without mode bit 4, the TextArea's own size is used and the cache is never touched.
    if ((options & 4) == 0)
      return defSize;

    Dimension d = cachedSize;
    Font font = getFont();
    String text = getText();
    // setRows, setColumns and setFont clear cachedSize, so the cache is measured again after any
    // of those changes.
    if (d != null && CoreUtils.stringEquals(text, cachedText))
	return cachedSize;

    FontMetrics met = getFontMetrics(font);
    if (met == null) {
      return defSize;
    }
    StringTokenizer tok = new StringTokenizer(text, "\n", true);
    int largestWidth = 0;
    // lines starts at 1 and each "\n" token adds one, so "a\n\nb" gives 3 lines; the width is that
    // of the widest segment.
    int lines = 1;
    while (tok.hasMoreTokens()) {
      String line = tok.nextToken();
      if (line.equals("\n")) {
        lines++;
        continue;
      }
      int strwidth = met.stringWidth(line);
      if (largestWidth < strwidth) {
        largestWidth = strwidth;
      }
    }
    int lineHeight = platformAdjust(met.getHeight());
    int height = lineHeight * lines;
    Insets insets = defaultInsets;
    cachedText = text;
    d = cachedSize = new Dimension(
               largestWidth + insets.left + insets.right,
               height + insets.top + insets.bottom);
    // d is the cached object itself, so growing it to the row or column size here also changes
    // what later calls return from the cache.
    if (columns != 0 && defSize.width > d.width)
      d.width = defSize.width;
    if (rows != 0 && defSize.height > d.height)
      d.height = defSize.height;
    return d;
  }

  /**
   * Gives one space width and one line height as the step size, without the Windows height
   * adjustment.
   */
  public Point getPoint()
  {
    FontMetrics met = SwingUtils.fontMetricsOf(this);
    if (met == null) {
      return null;
    }
    int lineHeight = met.getHeight();
    int aSpaceWidth = met.charWidth(' ');
    return new Point(aSpaceWidth, lineHeight);
  }

  public void accept(Object code, Object param)
  {
    // Compared by reference against the literal used in processTextEvent; both are the same
    // interned string.
    if (code != "revalidate") {
      return;
    }
    Integer confirm = (Integer) param;
    if (confirm.intValue() != revision) {
      return;
    }
    // The window is validated only if nothing else validated the area since, and the caret is
    // reported after layout so its rectangle matches the new size.
    if (!isValid()) {
      Container window = SwingUtils.windowOf(this);
      if (window != null) {
        window.validate();
	scrollCaretIntoParent();
      }
    }
  }

}
