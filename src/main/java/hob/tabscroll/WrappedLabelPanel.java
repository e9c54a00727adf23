/*
 * Shows text as a stack of labels, one per line, wrapping each line at spaces to fit the panel's
 * inner width. doLayout fills linesPanel with the visible labels. computePreferredSize builds a
 * throwaway set of labels in the hidden bodyPanel, measures it and then empties it; relayingOut
 * blocks invalidation while it does so. When the number of lines changes, doLayout posts a
 * CallbackEvent for this Runnable, and run revalidates the enclosing window.
 */
package hob.tabscroll;

import hob.a.widgets.LayoutPanel;
import hob.ui.CallbackEvent;
import hob.ui.SwingUtils;
import hob.ui.WindowSupport;
import app.io.PlatformInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;

public class WrappedLabelPanel extends LayoutPanel implements Runnable
{
  private final LayoutPanel             linesPanel;
  private final Container               bodyPanel;

  private String  text;      // Original text yet to wrap
  private String  flatText;  // Text with carriage returns converted to spaces
  private String  wrappedText;   // Text with newlines converted to carriage returns

  private final int   alignment;
  private final int   columns;
  private final int   rows;
  private final int   gap;
  /**
   * Counts the labels from the last doLayout rather than pixels; it is compared to detect a change
   * in line count.
   */
  private int   lastHeight;
  /**
   * True while computePreferredSize adds and removes measuring labels, so that invalidate ignores
   * those changes.
   */
  private boolean       relayingOut;

  private static int defaultAlignment()
  {
    // Gives the vertical gap in pixels. The else pairs with the inner if, so every platform except
    // Unix-reserved on an Apple JVM gets 6.
    int retval = 6;
    if (PlatformInfo.isUnixReserved() && PlatformInfo.isAppleJvm())
      if (PlatformInfo.isJavaAtLeast15())
        retval = 4;
      else
        retval = 0;
    return retval;
  }

  public WrappedLabelPanel(String  txt,
                           int     alignment,
                           int     columns,
                           int     rows)
  {
    this(txt, alignment, columns, rows, defaultAlignment());
  }

  protected Container createContainer(LayoutManager layout)
  {
    // This overridable factory creates bodyPanel, the container used only for measuring.
    return new WrapperPanel(layout);
  }

  protected WrappedLabelPanel(String  txt,
                              int     alignment,
                              int     columns,
                              int     rows,
                              int     gap)
  {
    setLayout(new BorderLayout());
    linesPanel = new LayoutPanel(new GridLayout(0, 1));
    bodyPanel  = createContainer(new GridLayout(0, 1));
    // bodyPanel stays hidden because it only holds labels during computePreferredSize.
    bodyPanel.setVisible(false);
    add(linesPanel, BorderLayout.NORTH);
    add(bodyPanel, BorderLayout.SOUTH);
    WindowSupport.getInstance().setComponentFocus(this, false);

    // Null text becomes empty, and empty text yields no lines because every split loop runs only
    // while endIndex < length.
    if (txt == null)
      txt = "";
    this.text           = txt;
    this.flatText       = txt.replace('\r',' ');
    this.wrappedText    = txt.replace('\n','\r');
    this.alignment      = alignment;
    this.columns        = columns;
    this.rows           = rows;
    this.gap            = gap;
  }

  public void setText2(String s)
  {
    // Unchanged text skips relayout. A null s fails equals and is then treated as empty.
    if (text.equals(s))
      return;
    if (s == null)
      s = "";
    text = s;
    flatText    = s.replace('\r',' ');
    wrappedText = s.replace('\n','\r');
    invalidate();
    validate();
  }

  public Insets getInsets()
  {
    Insets margins = super.getInsets();
    // The gap is split between the top and bottom insets; e.g. gap 6 adds 3 to each, while gap 5
    // adds 2 to each.
    int halfGap = gap / 2;
    return new Insets(margins.top + halfGap,     margins.left,
                      margins.bottom + halfGap,  margins.right);
  }

  private Dimension measureLines(Container parent)
  {
    int maxWidth = 0;
    int totalHeight = 0;

    int nInstances = parent.getComponentCount();

    String wrappedText = this.wrappedText;
    int endIndex = 0;
    int maxIndex = wrappedText.length();
    while (endIndex < maxIndex)
    {
      int startIndex = endIndex;
      int carriageRet = wrappedText.indexOf('\r',startIndex);
      if (carriageRet == -1)
        carriageRet = maxIndex;
      String line = wrappedText.substring(startIndex,carriageRet);
      endIndex = carriageRet + 1;

      Component current;
      if (nInstances > 0)
        current = obtainLabel(parent.getComponent(0), line, alignment);
      else
      {
        current = obtainLabel(null, line, alignment);
        parent.add(current);
        nInstances++;
      }
      Dimension dim = current.getPreferredSize();
      maxWidth = Math.max(maxWidth,dim.width);
      totalHeight += dim.height;
    }
    return new Dimension(maxWidth,totalHeight);
  }

  private Dimension measureTemplate(Container parent)
  {
    int nColumns = this.columns;
    char chars[] = new char[nColumns];
    for (int i = 0; i < nColumns; i++)
      chars[i] = '0';
    Component control = obtainLabel(null, new String(chars), alignment);
    control.setVisible(false);
    parent.add(control);
    Dimension preferredSize = control.getPreferredSize();
    preferredSize.height = preferredSize.height * this.rows + this.gap;
    return preferredSize;
  }

  private int layoutWrapped(Container parent, int availableWidth)
  {
    String text = this.flatText;
    int current = 0;
    int nInstances = parent.getComponentCount();
    int endIndex = 0;
    int maxIndex = text.length();
    while (endIndex < maxIndex)
    {
      int startIndex = endIndex;
      int newline = text.indexOf('\n',startIndex);
      if (newline == -1)
        newline = maxIndex;
      String line = text.substring(startIndex,newline);
      endIndex = newline + 1;

      boolean broken;
      do
      {
        Component component;
        if (current < nInstances)
          component = obtainLabel(parent.getComponent(current), line, alignment);
        else
        {
          component = obtainLabel(null, line, alignment);
          parent.add(component);
        }
        current++;
        Dimension dim = component.getPreferredSize();
        if (dim.width > availableWidth)
        {
          // Estimate where to break, then look for the longest prefix ending at a space that fits
          int startAt = (availableWidth != 0) ? dim.width * line.length() / availableWidth : 0;
          String best = null;
          int index = startAt;
          do
          {
            // Each space from index onward is tried as a break point; the prefix keeps growing
            // while it fits and the search stops at the first prefix that is too wide.
            index = line.indexOf(' ',index);
            if (index != -1)
            {
              String trial = line.substring(0,index);
              setLabelText(component, trial);
              Dimension trialDim = component.getPreferredSize();
              if (trialDim.width <= availableWidth)
              {
                best = trial;
                index++;
              }
              else
                break;
            }
          }
          while (index != -1);

          if (best == null)
          {
            // Nothing fits from the estimate onwards, so search backwards
            index = startAt;
            while (index > 0)
            {
              int previous = line.lastIndexOf(' ',index-1);
              // A space at position 0 would give an empty prefix, so the backward search stops
              // there.
              if (previous <= 0)
                break;
              String trial = line.substring(0,previous);
              setLabelText(component, trial);
              Dimension trialDim = component.getPreferredSize();
              if (trialDim.width <= availableWidth)
              {
                best = trial;
                break;
              }
              index = previous;
            }

            if (best == null)
            {
              // If no prefix fits, the text up to the next space is used even though it is too
              // wide; with no space, the whole line is used.
              index = line.indexOf(' ',index);
              if (index == -1)
                index = line.length();
              best = line.substring(0,index);
            }
          }
          setLabelText(component, best);
          // Adding 1 skips the space at the break; e.g. line "aa bb cc" with best "aa bb" gives
          // consumed 6 and leaves "cc" for the next label. If best is the whole line, consumed
          // exceeds the length and the loop ends.
          int consumed = 0 + best.length() + 1;
          broken = consumed < line.length();
          if (broken)
            line = line.substring(consumed);
        }
        else
          broken = false;
      }
      while (broken);
    }

    // Surplus labels are removed from the end so the remaining indices stay valid.
    while (--nInstances >= current)
      parent.remove(nInstances);

    return current;
  }

  public Dimension minimumSize()
  {
    return preferredSize();
  }

  public void invalidate()
  {
    // This blocks invalidation while measuring, so adding and removing labels in bodyPanel does
    // not invalidate this panel.
    if (relayingOut)
      return;
    super.invalidate();
  }

  public Dimension computePreferredSize()
  {
    Insets insets = getInsets();
    int availableWidth = innerWidth() - insets.left - insets.right;
    Container parent = bodyPanel;
    Dimension dimension;
    Dimension retval;
    relayingOut = true;
    // With neither columns nor rows set, the size comes from the text itself; otherwise it comes
    // from the character template.
    if ((this.columns == 0) && (this.rows == 0))
      retval = dimension = measureLines(parent);
    else
      retval = dimension = measureTemplate(parent);
    // The measured width raises availableWidth, so measuring never wraps narrower than the widest
    // unwrapped line or the template.
    if (availableWidth < dimension.width)
      availableWidth = dimension.width;

    layoutWrapped(parent, availableWidth);
    parent.validate();
    Dimension retval2 = parent.getPreferredSize();
    // Emptying bodyPanel means the next measurement starts fresh.
    parent.removeAll();
    relayingOut = false;

    // The result is the larger of the wrapped layout and the measured size in each dimension.
    if (retval2.width < retval.width)
      retval2.width = retval.width;
    if (retval2.height < retval.height)
      retval2.height = retval.height;
    setComputedSize(retval2);
    return retval2;
  }

  public void reshape(int x, int y, int w, int h)
  {
    super.reshape(x, y, w, h);
    // Validating after every bounds change rewraps the labels to the new width.
    validate();
  }

  protected Component obtainLabel(Component victim, String text, int alignment)
  {
    Label label;
    if (victim != null)
    {
      // A reused label must be a Label; its text and alignment are reset.
      label = (Label) victim;
      label.setText(text);
      label.setAlignment(alignment);
    }
    else
      label = new TrimLabel(text, alignment, gap);
    return label;
  }

  protected void setLabelText(Component label, String text)
  {
    ((Label) label).setText(text);
  }

  public void doLayout()
  {
    Insets insets = getInsets();
    int availableWidth = innerWidth() - insets.left - insets.right;
    int currentHeight = lastHeight;
    // Labels are rewrapped before super.doLayout positions them.
    int newHeight = layoutWrapped(linesPanel, availableWidth);
    lastHeight = newHeight;
    super.doLayout();

    // The event is posted only when the line count changed, carrying the current text.
    if (currentHeight != newHeight)
      WindowSupport.getInstance().postEvent2(new CallbackEvent(text, this));
  }

  // Revalidates the enclosing window after the number of lines changed
  public void run()
  {
    // This only runs when the panel is currently valid. It invalidates the panel and then
    // validates the window, which lays out the panel again at its new height.
    if (isValid())
    {
      Container parent = SwingUtils.windowOf(this);
      if (parent != null)
      {
        invalidate();
        parent.validate();
      }
    }
  }
}
