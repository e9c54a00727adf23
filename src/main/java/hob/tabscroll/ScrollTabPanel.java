/*
 * An AWT tab panel: each tab has a TabPanel header in `components`, plus a content container and
 * title at the same index in `containers` and `titles`, and the content is shown by the card
 * panel's CardLayout under its title. doLayout places the headers in one row, in several balanced
 * rows when they don't fit, or, in scrollable mode, in a single row scrolled around `scrollIndex`
 * with left/right buttons. Selection goes through showComponent, which notifies TabListeners, lays
 * the panel out again and flips the card. Keyboard focus is tracked separately in `selectedIndex`,
 * moved by the arrow keys and then turned into a selection by keyPressed.
 */
package hob.tabscroll;

import hob.a.widgets.ImageButton;
import hob.ui.WindowSupport;
import app.io.CoreUtils;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

public class ScrollTabPanel extends Panel implements ActionListener, FocusListener, KeyListener {

  /**
   * When true, tabs that don't fit switch the panel to a scrolled single row instead of wrapping
   * into more rows; changed only through setScrollable.
   */
  private boolean scrollable = false;
  /**
   * Recomputed by every doLayout: true only in scrollable mode when some tab didn't fit, which
   * also makes preferredSize add the scroll button panel's width.
   */
  private boolean overflowing = false;

  /**
   * Holds the two scroll buttons side by side; created lazily by the first setScrollable(true)
   * call, so it is null until then.
   */
  private Panel scrollPanel;
  private ImageButton leftButton, rightButton;
  private Image leftImage, leftHoverImage, rightImage, rightHoverImage;
  /**
   * Tab the scrolled row is anchored on, or -1 until the first overflowing layout seeds it from
   * the selected tab.
   */
  int scrollIndex = -1;
  /**
   * Direction of the last scroll: true anchors `scrollIndex` at the right end of the visible
   * strip, false at its left end.
   */
  boolean scrollRight = false;
  boolean focusTraversable = false;
  boolean focused = false;

  /**
   * Tab holding keyboard focus; set from the selected tab in the first layout and afterwards
   * changed only by the arrow-key methods, since showComponent leaves it alone.
   */
  int selectedIndex = -1;
  int tabCount = 0;

  /**
   * Selected tab header; null until the first layout picks tab 0 or a tab is selected.
   */
  Component selectedComponent;
  /**
   * Tab headers in display order; `containers` and `titles` are kept parallel to it by insertTab.
   */
  Vector components;
  private Vector titles;
  TabBorderPanel cardPanel;
  private Vector containers;
  /**
   * One TabRange per displayed row, rebuilt by doLayout; after layout the row holding the selected
   * tab is always last.
   */
  Vector rows;
  private Vector listeners;
  Color background = Color.lightGray;
  Color highlight = Color.white;
  Color lightShadow = new Color(223, 223, 223);
  Color darkShadow = new Color(127, 127, 127);
  Color borderColor = Color.black;
  Color textColor = Color.black;
  Color disabledColor = Color.black;
  Color shadowColor = darkShadow;
  /**
   * Derived once from the initial background, so changing `background` later leaves these two
   * colours unchanged.
   */
  Color brightHighlight = background.brighter();
  Color darkShade = background.darker();
  protected Font boldFont, plainFont;

  /**
   * A null layout means doLayout places every child by hand; the card panel is added before any
   * tab.
   */
  public ScrollTabPanel() {
    setLayout(null);
    addFocusListener(this);
    addKeyListener(this);
    cardPanel = new TabBorderPanel(this);
    add(cardPanel);
    selectedComponent = null;
    containers = new Vector();
    components = new Vector();
    titles = new Vector();
    rows = new Vector();
    listeners = new Vector();
  }

  /**
   * The images must be stored before setScrollable(true), because that call builds the scroll
   * buttons from them.
   */
  public ScrollTabPanel(Image leftImage, Image leftHoverImage, Image rightImage,
      Image rightHoverImage) {
    this();
    this.leftImage = leftImage;
    this.leftHoverImage = leftHoverImage;
    this.rightImage = rightImage;
    this.rightHoverImage = rightHoverImage;
    setScrollable(true);
  }

  /**
   * Draws a raised frame open at the bottom: light lines on the left and top, dark lines on the
   * right. Only the area's width and height are used, so lines are drawn from the graphics origin.
   */
  protected void paintBorder(Graphics g, Rectangle area) {
    int bottom = area.height - 1;
    int right = area.width - 1;

    g.setColor(highlight);
    g.drawLine(0, 1, 0, bottom);
    g.drawLine(0, 0, right - 1, 0);

    g.setColor(lightShadow);
    g.drawLine(1, 2, 1, bottom);
    g.drawLine(1, 1, right - 2, 1);

    g.setColor(borderColor);
    g.drawLine(right, 0, right, bottom);
    g.setColor(this.darkShadow);
    g.drawLine(right - 1, 1, right - 1, bottom);
  }

  /**
   * Draws a rectangle inset 3 px in the bright colour, then overdraws every second pixel of its
   * edges in the dark shade, giving a dotted outline.
   */
  protected void paintGrip(Graphics g, Rectangle area) {
    int bottom = area.height - 1;
    int right = area.width - 1;

    g.setColor(brightHighlight);
    g.drawLine(3, 3, right - 3, 3);
    g.drawLine(3, 3, 3, bottom - 3);
    g.drawLine(right - 3, 3, right - 3, bottom - 3);
    g.drawLine(3, bottom - 3, right - 3, bottom - 3);

    g.setColor(darkShade);
    for (int x = 4; x < right - 3; x += 2) {
      g.drawLine(x, 3, x, 3);
      g.drawLine(x, bottom - 3, x, bottom - 3);
    }
    for (int y = 4; y < bottom - 3; y += 2) {
      g.drawLine(3, y, 3, y);
      g.drawLine(right - 3, y, right - 3, y);
    }
  }

  /**
   * Linear search over the rows; if no row contains `index` it returns the last row examined, or
   * null when there are no rows. For rows 0..2 and 3..5, index 9 yields the 3..5 row.
   */
  protected TabRange getRowAt(int index) {
    TabRange temp = null;
    int i;

    for (i = 0; i < rows.size(); i++) {
      temp = (TabRange) rows.elementAt(i);
      if (temp.first <= index && temp.last >= index) {
        break;
      }
    }
    return temp;
  }

  private int lastWidth;

  /**
   * Row breaks depend on the width, so a width change invalidates the layout; validate then runs
   * doLayout only when something is invalid.
   */
  public void reshape(int x, int y, int width, int height) {
    if (width != lastWidth) {
      lastWidth = width;
      invalidate();
    }
    super.reshape(x, y, width, height);
    validate();
  }

  /**
   * Width is the widest tab header plus 4 (tabs 60 and 80 wide give 84), plus the scroll panel
   * when overflowing, but at least the card panel's width; height depends on where the last layout
   * put the card panel.
   */
  public Dimension preferredSize() {
    Dimension size = cardPanel.getPreferredSize();
    Point point = cardPanel.getLocation();

    int i, width = 0;
    int w;

    for (i = 0; i < components.size(); i++) {
      w = ((Component) components.elementAt(i)).getPreferredSize().width;
      width = (w > width) ? w : width;
    }
    width += 4;
    if (overflowing) {
      width += WindowSupport.getComponentWidth(scrollPanel);
    }
    return new Dimension((size.width > width) ? size.width : width, point.y + size.height);
  }

  public boolean isFocusTraversable() {
    return focusTraversable;
  }

  /**
   * Sizes and places every tab header into rows, then puts the selected header on top and the card
   * panel below the last row. It holds the tree lock because it moves and re-adds children.
   */
  public void doLayout() {
    synchronized (getTreeLock()) {
      super.doLayout();

      int i;
      int numComponents = components.size();
      int xloc, yloc;
      int msize, maxSize;

      if (numComponents > 0) {
        Dimension size = getSize();
        Insets insets = getInsets();
        int top = insets.top;
        int left = insets.left;
        int right = insets.right;
        int bottom = insets.bottom;
        int width = size.width - left - right;
        int maxWidth = width - 4;
        int w, h, extra = maxWidth;
        xloc = left + 2;
        yloc = top;

        Font f = getFont();
        // Bold and plain fonts are rebuilt from the current font on each layout, so a font change
        // takes effect at the next layout.
        boldFont = WindowSupport.getInstance().deriveFont(f, f.getStyle() | Font.BOLD);
        plainFont = WindowSupport.getInstance().deriveFont(f, f.getStyle() & ~Font.BOLD);
        Component temp = null;

        // The first layout with tabs selects tab 0 and fires event 0 for it.
        if (selectedComponent == null) {
          selectedComponent = (Component) components.elementAt(0);
          notifyListeners(0, components.indexOf(selectedComponent));
        }

        if (selectedIndex == -1) {
          selectedIndex = components.indexOf(selectedComponent);
        }

        overflowing = false;
        // In scroll mode every tab is made visible again, because the previous layout hid the ones
        // outside the scrolled window; TabPanels cache a preferred size measured in bold.
        for (i = 0; i < numComponents; i++) {
          temp = (Component) components.elementAt(i);
          if (scrollable) {
            temp.setVisible(true);
          }
          if (temp instanceof TabPanel) {
            Font tempFont = temp.getFont();
            temp.setFont(boldFont);
            ((TabPanel) temp).cachePreferredSize();
            temp.setFont(tempFont);
          }
        }

        int numRows = 1;

        // Count the rows needed, or switch to scrolling when the tabs don't fit
        rows.removeAllElements();
        // Here `h` holds the width and `w` the height. `extra` is the width left on the current
        // row; a new row starts only if the row already holds something, so a tab wider than a
        // whole row stays alone on it. With maxWidth 200 and widths 120 and 100: 120 leaves 80,
        // 100 exceeds 80, giving 2 rows. In scroll mode the first tab that doesn't fit sets
        // `overflowing` and rows stay at 1.
        for (i = 0; i < numComponents; i++) {
          temp = (Component) components.elementAt(i);
          temp.setSize(extra, temp.getSize().height);
          Dimension ps = temp.getPreferredSize();
          h = ps.width;
          w = ps.height;
          temp.setSize(h, w);
          if (h > extra && !overflowing) {
            if (scrollable) {
              overflowing = true;
              scrollPanel.setVisible(true);
            } else {
              if (extra != maxWidth) {
                numRows++;
                extra = maxWidth;
              }
            }
          }
          extra -= h;
        }

        if (scrollIndex == -1 && overflowing) {
          scrollIndex = components.indexOf(selectedComponent);
        }

        // Single row: `maxSize` becomes the height of the tallest tab and later the row height.
        if (numRows == 1) {
          yloc += 2;
          maxSize = 0;
          for (i = 0; i < numComponents; i++) {
            msize = ((Component) components.elementAt(i)).getPreferredSize().height;
            if (msize > maxSize) {
              maxSize = msize;
            }
          }
          TabRange range;

          // Scrolled row: the buttons sit side by side in the scroll panel at the right end of the
          // row, with the tabs using the remaining `scrollWidth`.
          if (overflowing) {
            Dimension lps = leftButton.getPreferredSize();
            Dimension rps = rightButton.getPreferredSize();
            int maxButtonHeight = (lps.height > rps.height) ? lps.height : rps.height;
            int buttonWidth = lps.width + rps.width;

            leftButton.setSize(lps.width, maxButtonHeight);
            rightButton.setSize(rps.width, maxButtonHeight);
            rightButton.setLocation(lps.width, 0);
            int scrollWidth = width - buttonWidth;

            // Taller buttons raise the row height so the buttons are bottom-aligned with the tabs:
            // tabs 20 high and buttons 25 high give maxSize 23 and a panel top of yloc - 2.
            maxSize = maxButtonHeight > maxSize + 2 ? maxButtonHeight - 2 : maxSize;
            scrollPanel.setBounds(scrollWidth, yloc + maxSize - maxButtonHeight, buttonWidth,
                maxButtonHeight);

            if (scrollRight) {
              int first, last;

              // Walks left from `scrollIndex` until scrollWidth - 2 is used up; a negative
              // remainder shifts the strip left so the anchor tab ends at the buttons. Budget 198
              // with the anchor tab 80 wide and earlier tabs 90 and 60 wide: 118, 28, -32, so the
              // row starts two tabs before the anchor at left - 32.
              for (first = scrollIndex, last = scrollIndex + 1, extra = scrollWidth - 2; first >= 0
                  && extra > 0; first--) {
                extra -= WindowSupport.getComponentWidth((Component) components.elementAt(first));
              }
              first++;
              if (extra < 0) {
                xloc = left + extra;
              }
              // Tabs after the anchor fill the width under the buttons plus any unused budget, so
              // `last` is the last tab at least partly covered.
              for (extra = left + width - scrollWidth + (extra > 0 ? extra : 0); last < numComponents
                  && extra > 0; last++) {
                extra -= WindowSupport.getComponentWidth((Component) components.elementAt(last));
              }
              last--;
              range = new TabRange(this, first, last, maxSize);
            } else {
              int first, last;

              // Scrolled left: fills from the anchor rightwards over the whole width, and the tab
              // before the anchor, if any, is placed so that it ends at left + 2.
              first = scrollIndex - 1;
              last = scrollIndex;
              extra = maxWidth + 2;

              for (; last < numComponents && extra > 0; last++) {
                extra -= WindowSupport.getComponentWidth((Component) components.elementAt(last));
              }
              last--;

              // When the tail reaches the final tab with room to spare and the anchor fits before
              // the buttons, the strip is right-aligned instead. Walking back from the final tab,
              // the budget left for the anchor and the tabs before it is capped at scrollWidth -
              // 2, and the negative remainder becomes the left offset.
              if (last == numComponents - 1 && extra > 0
                  && scrollWidth - 4 >= WindowSupport.getComponentWidth((Component) components
                      .elementAt(scrollIndex))) {
                first = last;

                for (extra = width; first >= 0 && extra > 0; first--) {
                  if (first == scrollIndex) {
                    int dif = scrollWidth - extra - 2;
                    if (dif < 0) {
                      extra += dif;
                    }
                  }
                  extra -= WindowSupport.getComponentWidth((Component) components.elementAt(first));
                }
                first++;
                xloc = left + extra;
              } else {
                if (first >= 0) {
                  xloc = left + 2
                      - WindowSupport.getComponentWidth((Component) components.elementAt(first));
                } else {
                  first++;
                }
              }
              range = new TabRange(this, first, last, maxSize);
            }
            // Left is disabled only at the first tab, when scrolled left or when the strip already
            // starts at x 2; right is disabled only at the final tab, when scrolled right or when
            // that tab fits before the buttons.
            if (scrollIndex == 0 && (!scrollRight || xloc == 2)) {
              leftButton.setEnabled(false);
            } else {
              leftButton.setEnabled(true);
            }
            if (scrollIndex == components.size() - 1
                && (scrollRight || scrollWidth - 4 >= WindowSupport.getComponentWidth((Component) components
                    .elementAt(scrollIndex)))) {
              rightButton.setEnabled(false);
            } else {
              rightButton.setEnabled(true);
            }
            // Tabs outside the computed window are hidden so they don't show through at either
            // end.
            for (int j = 0; j < numComponents; j++) {
              temp = (Component) components.elementAt(j);
              if (j < range.first || j > range.last) {
                temp.setVisible(false);
              }
            }
          } else {
            if (scrollable) {
              scrollPanel.setVisible(false);
            }
            // Not overflowing: one row covering every tab.
            range = new TabRange(this, 0, numComponents - 1, maxSize);
          }
          rows.addElement(range);
        } else if (numRows > 1) {
          // Spread the tabs over the rows, then balance the free space between them
          int[][] indice = new int[numRows][2];
          // Several rows: `numAverage` becomes the target row width, the total width of tabs that
          // fit on a row divided by the rows not taken by oversized tabs, and is left undivided
          // when every row holds an oversized tab.
          int[] widths = new int[numComponents];
          int[] space = new int[numRows];
          int numAverage = 0, numLarge = 0, nextRow = 0;
          int row;

          for (i = 0; i < numComponents; i++) {
            widths[i] = WindowSupport.getComponentWidth((Component) components.elementAt(i));
            if (widths[i] <= maxWidth) {
              numAverage += widths[i];
            } else {
              numLarge++;
            }
          }

          if (numRows != numLarge) {
            numAverage /= numRows - numLarge;
          }
          extra = 0;
          row = 0;

          indice[row][0] = 0;

          // Greedy fill: once adding a tab reaches the target, the row closes before it when the
          // overshoot exceeds the shortfall or the row would exceed maxWidth (then the tab is
          // reprocessed), otherwise it closes after it. Target 100, filled 70, tab 50: overshoot
          // 20 is below shortfall 30, so the tab stays. With a tab 80 wide it moves down, and 70 +
          // 40 = 110 is recorded as a candidate target.
          for (i = 0; i < numComponents; i++) {
            if (extra + widths[i] >= numAverage && extra != 0) {
              if (extra + widths[i] - numAverage > numAverage - extra
                  || extra + widths[i] > maxWidth) {
                if (extra + widths[i] <= maxWidth) {
                  h = extra + widths[i] / 2 + widths[i] % 2;
                  if (h < nextRow || nextRow == 0) {
                    nextRow = h;
                  }
                }
                space[row] = maxWidth - extra;
                extra = 0;
                indice[row][1] = i - 1;
                if (row + 1 < numRows) {
                  row += 1;
                  indice[row][0] = i;
                  i--;
                } else {
                  // Out of rows: restart the whole fill with the smallest candidate target seen,
                  // or stop when no candidate remains.
                  if (nextRow != 0) {
                    numAverage = nextRow;
                    nextRow = 0;
                    row = 0;
                    i = -1;
                  } else {
                    break;
                  }
                }
              } else {
                space[row] = maxWidth - widths[i] - extra;
                extra = 0;
                indice[row][1] = i;
                if (row + 1 < numRows) {
                  row += 1;
                  indice[row][0] = i + 1;
                }
              }
            } else {
              extra += widths[i];
              if (i == numComponents - 1) {
                space[row] = maxWidth - extra;
              }
            }
          }

          // Whatever row the fill ended on takes all remaining tabs.
          indice[row][1] = numComponents - 1;
          // `s` and `ind` keep the best split found so far, judged by its largest free space `m`.
          int[] s = new int[numRows];
          int[][] ind = new int[numRows][2];

          System.arraycopy(space, 0, s, 0, numRows);

          for (i = 0; i < numRows; i++) {
            ind[i][0] = indice[i][0];
            ind[i][1] = indice[i][1];
          }

          int m = 0;
          for (i = 0; i < numRows; i++) {
            if (s[i] >= m) {
              m = s[i];
            }
          }

          boolean changed;

          // Repeatedly finds the row with the most free space (ties go to the later row) and, when
          // that space exceeds the width of the previous row's last tab, moves that tab down into
          // it. Stops when the top row is the emptiest or no move happens, keeping the split with
          // the smallest maximum free space.
          do {
            changed = false;
            nextRow = 0;
            row = 0;
            for (i = 0; i < numRows; i++) {
              if (space[i] >= nextRow) {
                nextRow = space[i];
                row = i;
              }
            }
            if (row == 0) {
              break;
            }
            if (space[row] > widths[indice[row - 1][1]]) {
              changed = true;
              space[row] -= widths[indice[row - 1][1]];
              space[row - 1] += widths[indice[row - 1][1]];
              indice[row][0]--;
              indice[row - 1][1]--;
            }
            nextRow = 0;
            for (i = 0; i < numRows; i++) {
              if (space[i] >= nextRow) {
                nextRow = space[i];
              }
            }
            if (nextRow < m) {
              m = nextRow;
              System.arraycopy(space, 0, s, 0, numRows);
              for (i = 0; i < numRows; i++) {
                ind[i][0] = indice[i][0];
                ind[i][1] = indice[i][1];
              }
            }
          } while (changed);

          System.arraycopy(s, 0, space, 0, numRows);

          for (i = 0; i < numRows; i++) {
            indice[i][0] = ind[i][0];
            indice[i][1] = ind[i][1];
          }

          // Free space in each row is shared out: each tab grows by space / count, then the
          // remainder adds 1 px per tab from the row's first tab. 10 px over 3 tabs gives +3 each
          // and +1 more to the first.
          for (i = 0; i < numRows; i++) {
            int num = indice[i][1] - indice[i][0] + 1;
            int averageSpace = space[i] / num;

            space[i] = space[i] % num;
            for (int j = indice[i][0]; j <= indice[i][1]; j++) {
              widths[j] += averageSpace;
            }
            int index = indice[i][0];

            for (extra = space[i]; extra > 0; extra--) {
              widths[index]++;
              index++;
              if (index > indice[i][1]) {
                index = indice[i][0];
              }
            }
          }

          for (i = 0; i < numComponents; i++) {
            temp = (Component) components.elementAt(i);
            temp.setSize(widths[i], WindowSupport.getComponentHeight(temp));
          }

          // Each row's height is that of its tallest tab.
          for (i = 0; i < numRows; i++) {
            maxSize = 0;
            for (row = indice[i][0]; row <= indice[i][1]; row++) {
              msize = ((Component) components.elementAt(row)).getPreferredSize().height;
              if (msize > maxSize) {
                maxSize = msize;
              }
            }

            TabRange range = new TabRange(this, indice[i][0], indice[i][1], maxSize);

            rows.addElement(range);
          }
        }

        // The row holding the selected tab is moved last, next to the card panel
        TabRange range;
        // Moving the row with the selected tab to the end puts it next to the card panel; after
        // the move, index `i` holds the following row, so no row is skipped. The tabs of each row
        // are placed left to right, and `xloc` resets to left + 2 for later rows.
        for (i = 0; i < numRows; i++) {
          range = (TabRange) rows.elementAt(i);
          if (i != numRows - 1 && range.indexOf(selectedComponent) != -1) {
            rows.addElement(range);
            rows.removeElementAt(i);
            range = (TabRange) rows.elementAt(i);
          }
          for (int j = range.first; j <= range.last; j++) {
            temp = (Component) components.elementAt(j);
            w = temp.getSize().width;
            temp.setLocation(xloc, yloc);
            xloc += w;
          }
          xloc = left + 2;
          yloc += range.height;
        }

        // Re-adding moves the selected header to the front of the child order, so it is drawn over
        // its neighbours.
        add(selectedComponent, 0);

        // The selected header grows 2 px to the left, right and top while keeping its bottom edge,
        // so it stands out from the row and meets the card panel.
        Rectangle area = selectedComponent.getBounds();
        area.x -= 2;
        area.y -= 2;
        area.width += 4;
        area.height += 2;

        selectedComponent.setBounds(area);
        cardPanel.setBounds(left, yloc, size.width - left - right, size.height - yloc - bottom);
        if (overflowing) {
          // Brought to the front so the buttons cover the tabs that run under them.
          add(scrollPanel, 0);
          cardPanel.repaint();
        }
      }
    }
  }

  /**
   * The button labels are the strings actionPerformed compares with the action command. Turning
   * scrolling off hides the buttons and reshows all tabs; either change is followed by a relayout.
   */
  public void setScrollable(boolean scrollable) {
    if (scrollable && scrollPanel == null) {
      scrollPanel = new Panel();
      scrollPanel.setLayout(null);
      add(scrollPanel);
      scrollPanel.setVisible(false);
      leftButton = new ImageButton(leftImage, leftHoverImage);
      scrollPanel.add(leftButton);
      leftButton.addActionListener(this);
      leftButton.setLabel("scroll_left");
      rightButton = new ImageButton(rightImage, rightHoverImage);
      scrollPanel.add(rightButton);
      rightButton.addActionListener(this);
      rightButton.setLabel("scroll_right");
    }
    if (this.scrollable != scrollable) {
      this.scrollable = scrollable;
      if (!scrollable) {
        scrollPanel.setVisible(false);
        for (int i = 0; i < components.size(); i++) {
          ((Component) components.elementAt(i)).setVisible(true);
        }
      }
      invalidate();
      validate();
    }
  }

  public boolean addTab(String text, Container component) {
    return insertTab(text, component, components.size());
  }

  /**
   * Vector throws for an index outside 0..size; because all three vectors have the same size,
   * either the first insert fails and nothing changes, or all three succeed. The title is also the
   * card name used by showComponent.
   */
  public boolean insertTab(String text, Container component, int index) {
    TabPanel temp = new TabPanel(this, text);

    try {
      components.insertElementAt(temp, index);
      containers.insertElementAt(component, index);
      titles.insertElementAt(text, index);
    } catch (ArrayIndexOutOfBoundsException ex) {
      ex.printStackTrace();
      return false;
    }
    add(temp);
    cardPanel.add(component, text);

    focusTraversable = true;
    tabCount++;
    return true;
  }

  /**
   * The title is found through the header's index, so `comp` must be one of the tab headers.
   */
  void selectComponent(Component comp) {
    showComponent(comp, (String) titles.elementAt(components.indexOf(comp)));
  }

  public void setSelectedIndex(int index) {
    showComponent((Component) components.elementAt(index), (String) titles.elementAt(index));
  }

  /**
   * Fires event 1 with the old index (-1 when none was selected) before the change and event 0
   * with the new one after it, and lays out before showing the new card.
   */
  void showComponent(Component comp, String title) {
    notifyListeners(1, components.indexOf(selectedComponent));
    selectedComponent = comp;
    notifyListeners(0, components.indexOf(selectedComponent));
    invalidate();
    validate();
    ((CardLayout) (cardPanel.getLayout())).show(cardPanel, title);
    cardPanel.repaint();
  }

  /**
   * With no selection, indexOf yields -1 and elementAt throws.
   */
  public String getSelectedTitle() {
    return (String) titles.elementAt(components.indexOf(selectedComponent));
  }

  public int getSelectedIndex() {
    return components.indexOf(selectedComponent);
  }

  /**
   * Null and duplicate listeners are ignored.
   */
  public void addListener(TabListener listener) {
    if (listener == null) {
      return;
    }
    if (listeners.indexOf(listener) == -1) {
      listeners.addElement(listener);
    }
  }

  public void removeListener(TabListener listener) {
    if (listener == null) {
      return;
    }
    listeners.removeElement(listener);
  }

  /**
   * Listeners are copied under the vector's lock, so a callback may add or remove listeners
   * without disturbing this loop. Codes sent here: 0 new selection, 1 old selection, 4 focus
   * gained, 5 focus lost.
   */
  public void notifyListeners(int event, int index) {
    Object[] l;

    synchronized (listeners) {
      l = CoreUtils.toObjectArray(listeners);
    }

    for (int i = 0; i < l.length; i++) {
      ((TabListener) l[i]).onStateChanged(this, event, index);
    }
  }

  public void actionPerformed(ActionEvent event) {
    // If the first tab of the row is cut off at the left inset, scrolling anchors on it so it
    // shows fully; otherwise the anchor steps back one tab.
    if (event.getActionCommand().equals("scroll_left")) {
      TabRange range;

      scrollRight = false;
      range = getRowAt(scrollIndex);
      int firstIndex = range.first;
      Component first = (Component) components.elementAt(firstIndex);
      Point area = first.getLocation();

      if (area.x < getInsets().left) {
        scrollIndex = firstIndex;
      } else {
        if (scrollIndex > 0) {
          scrollIndex--;
        }
      }
      invalidate();
      validate();
    } else if (event.getActionCommand().equals("scroll_right")) {
      TabRange range;

      scrollRight = true;
      range = getRowAt(scrollIndex);
      int scrollLeft = scrollPanel.getLocation().x;

      Rectangle area;
      Component temp;
      int i;

      // Scans the row from its last tab back to the rightmost tab that ends at or before the
      // button panel, and anchors on the tab after it. For a row 3..7 where tab 5 is that tab,
      // `scrollIndex` becomes 6; if the last tab already ends before the panel, it stays the
      // anchor.
      for (i = range.last; i >= range.first; i--) {
        temp = (Component) components.elementAt(i);
        area = temp.getBounds();
        int x = area.x;
        int width = area.width;

        if (selectedComponent != temp) {
          x -= 2;
          width += 4;
        }
        if (area.x + area.width <= scrollLeft) {
          break;
        }
      }
      scrollIndex = i + (i < range.last ? 1 : 0);
      invalidate();
      validate();
    }
  }

  /**
   * Sends focus events 4 and 5 with the focused index and records whether the panel has focus.
   */
  public void processFocusEvent(FocusEvent event) {
    switch (event.getID()) {
    case FocusEvent.FOCUS_GAINED:
      notifyListeners(4, selectedIndex);
      focused = true;
      break;

    case FocusEvent.FOCUS_LOST:
      notifyListeners(5, selectedIndex);
      focused = false;
      break;

    default:
      break;
    }
  }

  /**
   * Ignored until a layout has set `selectedIndex`. Arrow keys move focus and Space reselects; any
   * focus change is immediately turned into a selection.
   */
  public void keyPressed(KeyEvent event) {
    int lastIndex = selectedIndex;
    if (lastIndex < 0) {
      return;
    }

    switch (event.getKeyCode()) {
    case KeyEvent.VK_LEFT:
    case KeyEvent.VK_KP_LEFT:
      moveFocusInRow(false);
      break;

    case KeyEvent.VK_RIGHT:
    case KeyEvent.VK_KP_RIGHT:
      moveFocusInRow(true);
      break;

    case KeyEvent.VK_UP:
    case KeyEvent.VK_KP_UP:
      moveFocusAcrossRows(true);
      break;

    case KeyEvent.VK_DOWN:
    case KeyEvent.VK_KP_DOWN:
      moveFocusAcrossRows(false);
      break;

    case KeyEvent.VK_SPACE:
      setSelectedIndex(selectedIndex);
      break;

    default:
      return;
    }

    if (lastIndex != selectedIndex) {
      setSelectedIndex(selectedIndex);
    }

  }

  public void keyReleased(KeyEvent event) {
  }

  public void keyTyped(KeyEvent event) {
  }

  /**
   * Only for several unscrolled rows. The row above the first wraps to the last and the reverse;
   * rows with no enabled tab are skipped in the same direction.
   */
  private void moveFocusAcrossRows(boolean toPrevious) {
    if (scrollable || rows.size() <= 1 || tabCount <= 1) {
      return;
    }

    int rowIndex;
    int row;
    TabRange range;
    TabRange newRange;
    int i;
    int dir = toPrevious ? -1 : 1;

    range = getRowAt(selectedIndex);
    row = rows.indexOf(range);
    rowIndex = row + dir;
    if (dir == -1 && rowIndex == -1) {
      rowIndex = rows.size() - 1;
    } else if (dir == 1 && rowIndex == rows.size()) {
      rowIndex = 0;
    }

    newRange = (TabRange) rows.elementAt(rowIndex);

    // Skip rows without any enabled tab
    for (i = newRange.first; !((Component) components.elementAt(i)).isEnabled(); i++) {
      if (i == newRange.last) {
        rowIndex += dir;
        if (dir == -1 && rowIndex == -1) {
          rowIndex = rows.size() - 1;
        } else if (dir == 1 && rowIndex == rows.size()) {
          rowIndex = 0;
        }
        newRange = (TabRange) rows.elementAt(rowIndex);
        i = newRange.first - 1;
      }
    }

    // Compares horizontal centres: with the current centre at 150 and candidates centred at 100,
    // 170 and 260, the distances 50, 20 and 110 select the second tab. Disabled tabs get distance
    // -1 and are never chosen.
    Rectangle area = ((Component) components.elementAt(selectedIndex)).getBounds();
    int center = area.x + (area.width / 2);
    int[] diff;

    diff = new int[newRange.last - newRange.first + 1];

    for (i = newRange.first; i <= newRange.last; i++) {
      Component temp = (Component) components.elementAt(i);
      if (!temp.isEnabled()) {
        diff[i - newRange.first] = -1;
        continue;
      }
      area = temp.getBounds();
      int loc = area.width / 2 + area.x;
      diff[i - newRange.first] = loc > center ? loc - center : center - loc;
    }

    // Pick the enabled tab closest to the horizontal center of the current one
    int index = 0;
    // Starts at the row's first tab and replaces it whenever the current pick is disabled or
    // another enabled tab is closer.
    for (i = 1; i < diff.length; i++) {
      if (diff[index] > diff[i] || diff[index] == -1) {
        if (diff[i] > -1) {
          index = i;
        }
      }
    }
    notifyListeners(5, selectedIndex);
    selectedIndex = index + newRange.first;
    notifyListeners(4, selectedIndex);

  }

  private void moveFocusInRow(boolean toNext) {

    // In scroll mode focus cycles over all tabs, otherwise within the current row, wrapping at
    // both ends and skipping disabled tabs. Arriving back at the starting tab means no other tab
    // is enabled, so nothing changes.
    if (tabCount <= 1) {
      return;
    }

    int oldFocus = selectedIndex;
    int dir = toNext ? +1 : -1;
    int currIndex = selectedIndex;
    TabRange range;
    int startIndex, endIndex;
    boolean toIgnore = true;

    range = getRowAt(selectedIndex);
    if (scrollable) {
      startIndex = 0;
      endIndex = components.size() - 1;
    } else {
      startIndex = range.first;
      endIndex = range.last;
    }

    currIndex += dir;
    while (true) {
      if (dir == +1 && currIndex == endIndex + 1) {
        currIndex = startIndex;
      } else if (dir == -1 && currIndex == startIndex - 1) {
        currIndex = endIndex;
      }
      if (currIndex == oldFocus) {
        toIgnore = true;
        break;
      }
      Component temp = (Component) components.elementAt(currIndex);
      if (temp.isEnabled()) {
        toIgnore = false;
        break;
      }
      currIndex += dir;
    }
    if (toIgnore) {
      return;
    }

    notifyListeners(5, selectedIndex);
    selectedIndex = currIndex;
    notifyListeners(4, selectedIndex);

    // Unhide if necessary
    if (scrollable) {
      // In scroll mode nothing moves if the new tab lies in the current row, right of the left
      // inset and left of the buttons; unselected tabs are measured 2 px wider on each side, like
      // the selected tab's enlargement. Otherwise the row is anchored on it, at the right end when
      // moving right.
      Component component = (Component) components.elementAt(selectedIndex);
      Rectangle area = component.getBounds();
      int x = area.x;
      int width = area.width;

      if (selectedComponent != component) {
        x -= 2;
        width += 4;
      }
      if (selectedIndex <= range.last && selectedIndex >= range.first
          && x + width < scrollPanel.getLocation().x && x >= getInsets().left) {
        return;
      }
      scrollRight = toNext;
      scrollIndex = selectedIndex;

      invalidate();
      validate();
    }

  }

  public void focusGained(FocusEvent event) {
  }

  public void focusLost(FocusEvent event) {
  }
}
