/*
 * A Panel that draws an etched frame with its title set into the top edge, and places added
 * components in an inner content panel at its Center. The insets default to 2 pixels until
 * addNotify sets them from the title font's height and the padding. The frame colors come from the
 * background the first time paint runs.
 */
package hob.tabscroll;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;

public class TitledPanel
  extends Panel 
{

  private String title;
  private Panel content;
  private Color baseColor, darkColor, lightColor, textColor = Color.black;
  private Font titleFont;
  private int verticalPadding;
  private int horizontalPadding;
  private Insets insets = new Insets(2, 2, 2, 2);

  public TitledPanel(String title, LayoutManager panelLayout)
  {
    super(new BorderLayout());
    this.title = title;
    this.content = new Panel();
    this.textColor = Color.black;
    content.setLayout(panelLayout);
    // Adding the content panel itself takes the super.add path, so it is this panel's only direct
    // child, placed at BorderLayout's default Center.
    addContent(content, "Center");
  }

  /**
   * Specifies the layout manager to set for the internal Panel
   * used to hold added components. This does not affect this
   * containers layout, which is already set to BorderLayout.
   *
   * @param panelLayout layout mgr for interior of TitledPanel
   */
  public void setLayout(LayoutManager panelLayout)
  {
    // content is null while Panel's constructor applies the BorderLayout, so that layout goes to
    // this panel and every later layout goes to the content.
    if (content != null)
      content.setLayout(panelLayout);
    else
      super.setLayout(panelLayout);
  }

  public void paint(Graphics graphics)
  {
    Font f = getTitleFont();
    FontMetrics metrics = getFontMetrics(f);
    int baseline = metrics.getHeight();
    Dimension size = getSize();
    // For a title font height of 14, topLeft.y is 9 and top is 4, so the frame's two-tone line
    // lies at y 7 and 8.
    Point topLeft = new Point(0, baseline / 2 + 2);
    Point bottomRight = new Point(size.width - 1, size.height - 1);
    int top = topLeft.y / 2;
    // Each color is filled in only while null, so once set, light and dark stay fixed even when
    // the background changes later.
    if (baseColor == null)
      baseColor = getBackground();
    if (lightColor == null)
      lightColor = baseColor.brighter();
    if (darkColor == null)
      darkColor = baseColor.darker();
    
    graphics.setColor(darkColor);
    graphics.drawLine(topLeft.x, top+3, topLeft.x + 10, top + 3);
    graphics.setColor(lightColor);
    graphics.drawLine(topLeft.x+1, top+4, topLeft.x + 10, top + 4);

    int titleW = metrics.stringWidth(title);

    if (!title.equals("")) {
      // Paint title
      Font oldFont = graphics.getFont();
      graphics.setFont(f);
      graphics.setColor(textColor);
      // The title is clipped to start 17 pixels in, end 10 short of the right edge, and be one
      // pixel taller than a line; the full clip is restored afterwards.
      graphics.setClip(topLeft.x + 17, 0,
			 bottomRight.x - 10 - (topLeft.x+17),
			 baseline + 1);
      graphics.drawString(title, topLeft.x + 17, topLeft.y + 4);
      graphics.setClip(0, 0, size.width, size.height);
      graphics.setFont(oldFont);
    }
    graphics.setColor(darkColor);
    // The top line continues only when the title leaves room: with width 200 and a title 100 wide,
    // 100 < 175, so it runs from x 124 to 198.
    if (titleW < bottomRight.x - (topLeft.x + 24)) {
      graphics.drawLine(topLeft.x + titleW + 24, top + 3,
			bottomRight.x - 1, top + 3);
      graphics.setColor(lightColor);
      graphics.drawLine(topLeft.x + titleW + 24, top+4,
			bottomRight.x - 1, top + 4);
    } else
      graphics.setColor(lightColor);
    // The right, bottom and left edges are drawn as dark and light pairs, giving the same etched
    // look as the top.
    graphics.drawLine(bottomRight.x, top + 3,
		      bottomRight.x, bottomRight.y + 3);
    graphics.setColor(darkColor);
    graphics.drawLine(bottomRight.x - 1, top + 4,
		      bottomRight.x - 1, bottomRight.y + 4);
    graphics.drawLine(bottomRight.x - 1, bottomRight.y - 1,
	 	      topLeft.x, bottomRight.y - 1 );
    graphics.setColor(lightColor);
    graphics.drawLine(bottomRight.x, bottomRight.y,
	 	      topLeft.x, bottomRight.y);
    graphics.drawLine(topLeft.x + 1, bottomRight.y - 2,
		      topLeft.x + 1, top + 4);
    graphics.setColor(darkColor);
    graphics.drawLine(topLeft.x, bottomRight.y - 1,
		      topLeft.x, top + 3);
  }

  /**
   * Only the frame's base color is stored; the component's own background is not changed.
   */
  public void setBackground(Color color)
  {
    baseColor = color;
  }

  public void setVerticalPadding(int padding)
  {
    verticalPadding = padding;
  }

  public void setHorizontalPadding(int padding)
  {
    horizontalPadding = padding;
  }

  public Font getTitleFont()
  {
    if (titleFont != null)
      return titleFont;
    return getFont();
  }

  public Insets getInsets()
  {
    return insets;
  }

  public Dimension getPreferredSize()
  {
    // The width grows to the title's width plus 34 when the title is wider than the content and
    // insets.
    Dimension sz = content.getPreferredSize();
    int width = insets.left + sz.width + insets.right;
    int height = insets.top + sz.height + insets.bottom;
    Font font = getTitleFont();
    if (font != null) {
      FontMetrics met = getFontMetrics(font);
      if (met != null) {
	int textWidth = met.stringWidth(title);
	if (textWidth + 34 > width)
	    width = textWidth + 34;
      }
    }
    return new Dimension(width, height);
  }
  
  /**
   * Components other than the content panel go into it, so callers never place them beside it.
   */
  public Component add(Component comp)
  {
    if (comp !=  content)
      content.add(comp);
    else
      super.add(comp);
    return comp;
  }

  public Component addContent(Component comp, String border)
  {
    if (comp !=  content)
      content.add(comp, border);
    else
      super.add(comp);
    return comp;
  }

  public void add(Component comp, Object constraints)
  {
    if (comp !=  content)
      content.add(comp, constraints);
    else
      super.add(comp, constraints);
  }

  public void remove(Component comp)
  {
    if (comp != content)
      content.remove(comp);
    else
      super.remove(comp);
  }

  public void addNotify()
  {
    super.addNotify();
    Font f = getTitleFont();
    FontMetrics metrics = getFontMetrics(f);
    int baseline = metrics.getHeight();
    // With a font height of 14 and no padding, this gives top 14 and 2 on the other sides.
    insets = new Insets(baseline + verticalPadding,
			horizontalPadding + 2,
			verticalPadding + 2,
			horizontalPadding + 2);
  }

  public String toString()
  {
    return super.toString() + ",label=" + title;
  }

}
