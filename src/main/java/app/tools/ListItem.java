package app.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.SystemColor;

/**
 * Holds one cell's data and paints it; itemWidth and itemHeight are set only by draw, so they stay
 * 0 until the item has been painted with an icon.
 */
public class ListItem {

public String text;
public Image  icon,
              scaledIcon;
public Object value;

protected int itemHeight;
protected int itemWidth;

/**
  * An item shown in an ItemList. ListItem stores the data associated with an
  * item and paints that item into a given graphics context.
  */

public ListItem(Image i, String s, Object v) {
  text     = s;
  icon     = i;
  if (i != null) {
    // The 16x16 copy is what layout modes 2 and 3 paint, so it exists only when an icon was given.
    scaledIcon = i.getScaledInstance(16, 16, Image.SCALE_SMOOTH);
  }
  value    = v;
}

/**
 * Paints at the origin of g; callers translate g to the cell first. width and height are the cell
 * size in pixels.
 */
public void draw(Graphics g, int width, int height, boolean selected, boolean current, boolean highlighted, boolean marked, int layout) {
  // Cannot paint on a graphics without a font
  if (g.getFont() == null) {
    return;
  }

  // The background
  if (selected) {
    g.setColor(SystemColor.textHighlight);
  } else {
    g.setColor(SystemColor.window);
  }
  g.fillRect(0, 0, width, height);

  // The icon
  int xOffset = 0;
  if (icon != null) {
    // An icon taller than the cell is scaled to height-1 keeping its aspect ratio, e.g. a 32x64
    // icon in a 21-pixel row draws 10 pixels wide.
    if (getIcon(layout).getHeight(null) > height-1) {
      xOffset = ((height-1)*getIcon(layout).getWidth(null))/getIcon(layout).getHeight(null);
      g.drawImage(getIcon(layout), 1, 0, xOffset, height-1, null);
    } else {
      // drawImage returns false while the image is still loading; the tracker blocks until it is
      // ready so the first paint still shows the icon.
      if (!g.drawImage(getIcon(layout), 1, height/2-getIcon(layout).getHeight(null)/2, null)) {
        boolean loadedIcon = false;
        MediaTracker mt = new MediaTracker(new Panel());
        mt.addImage(getIcon(layout), 0);
        try {
          mt.waitForAll();
          loadedIcon = !mt.isErrorAny();
        } catch (InterruptedException e) {
          // ... do nothing - loadedIcon is false at this point
        }
        // On error or interrupt no icon is drawn and xOffset stays 0, so the label starts at the
        // left edge.
        if (loadedIcon) {
          g.drawImage(getIcon(layout), 1, height/2-getIcon(layout).getHeight(null)/2, null); 
          xOffset = getIcon(layout).getWidth(null);
        }
      } else {
        g.drawImage(getIcon(layout), 1, height/2-getIcon(layout).getHeight(null)/2, null);
        xOffset = getIcon(layout).getWidth(null);
      }  
    }
  }
  // Five pixels of gap between the icon and the label.
  xOffset = xOffset+5;

  // Label -- drawn in bold when the item is marked
  if (text != null && text != "") {
    int oldStyle = g.getFont().getStyle();
    if (marked) {
      g.setFont(new Font(g.getFont().getName(), Font.BOLD, g.getFont().getSize()));
    }
    int actualHeight = 0;
    FontMetrics fm = g.getFontMetrics(g.getFont());
    actualHeight = fm.getAscent()+fm.getDescent();
    if (highlighted) {
      g.setColor(Color.lightGray);
    } else if (selected) {
      g.setColor(SystemColor.textHighlightText);
    } else {
      g.setColor(SystemColor.textText);
    }
    // Baseline at the middle plus a third of the text height roughly centres the text vertically.
    g.drawString(text, xOffset, height/2+actualHeight/3);
    if (marked) {
      // The plain style is put back so the next cell painted with this graphics is not bold.
      g.setFont(new Font(g.getFont().getName(), oldStyle, g.getFont().getSize()));
    }
  }

  // Make a note of the size of the item when drawn
  FontMetrics fm = g.getFontMetrics(g.getFont());
  // Sizes are recorded only for items with an icon; a null text adds no width.
  if (getIcon(layout) != null && fm != null) {
    itemWidth = getIcon(layout).getWidth(null)+5+(text == null ? 0 : fm.charsWidth(text.toCharArray(),0,text.length()));
    itemHeight = getIcon(layout).getHeight(null);
  }

  // Outline the current item
  if (current) {
    g.setColor(Color.white);
    // XOR drawing makes the outline visible on both the selected and the normal background.
    g.setXORMode(Color.gray);
    g.drawLine(0,0,width,0);
    g.drawLine(0,height-1,width,height-1);
    g.setPaintMode();
  }
}

// Layout modes 2 and 3 use the small icon
private Image getIcon(int layout) {
  // Any other layout value uses the full-size icon.
  if (layout == 2 || layout == 3) {
    return scaledIcon;
  } else {
    return icon;
  }
}

}
