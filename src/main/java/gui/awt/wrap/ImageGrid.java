/*
 * Shows images in a SortableTable whose cells are ListItem objects. Each item keeps the full image
 * in scaledIcon and a copy scaled to the current spacing in icon. Changing the row height rescales
 * every icon and makes rows 4 pixels taller than the image. Repaints can be switched off, and the
 * preferred size is fixed at construction.
 */
package gui.awt.wrap;

import app.tools.ListItem;
import app.tools.SortableTable;
import hob.ui.SwingUtils;
import java.awt.Dimension;
import java.awt.Image;
import java.util.Vector;

final class ImageGrid extends SortableTable
{
  private int spacing;
  private int innerSpacing;
  private Dimension preferredSize;
  private boolean repaintSuppressed;

  public ImageGrid(int spacing, Dimension preferredSize)
  {
    super(spacing);
    // The width gets 16 pixels more than requested and the height stays as given.
    this.preferredSize = new Dimension(preferredSize.width+16, preferredSize.height);
  }

  /**
   * The parameter is the edge length of the image in pixels; rows become 4 pixels taller, so 32
   * gives a row height of 36.
   */
  public void setRowHeight(int spacing)
  {
    int rowCount = this.getRowCount();
    int columnCount = this.getColumnCount();
    ListItem[] items;
    ListItem item;
    Vector rows = super.rows;

    for (int rowIndex=0; rowIndex<rowCount; rowIndex++)
    {
      for (int columnIndex=0; columnIndex<columnCount; columnIndex++)
      {
        // Empty slots in a row array are skipped, as are cells without a scaledIcon.
        item = (items = (ListItem[])rows.elementAt(rowIndex))[columnIndex];
        if (item != null && item.scaledIcon != null)
        {
          item.icon = SwingUtils.scaleImage(item.scaledIcon, spacing, spacing);
        }
      }
    }

    this.spacing = spacing;
    this.innerSpacing = spacing + 4;
    super.setRowHeight(innerSpacing);
  }

  Image getCellImage(int rowIndex, int columnIndex)
  {
    ListItem item = ((ListItem[])super.rows.elementAt(rowIndex))[columnIndex];

    if (item!=null)
    {
      return item.scaledIcon;
    }

    return null;
  }

  void setCellImage(Image image, int rowIndex, int columnIndex)
  {
    ListItem item = ((ListItem[])super.rows.elementAt(rowIndex))[columnIndex];

    // A null image leaves the cell unchanged; unlike getCellImage, this method needs an existing
    // item at that position.
    if (image!=null)
    {
      item.icon = SwingUtils.scaleImage(image, spacing, spacing);
      item.scaledIcon = image;
    }
  }

  public Dimension getPreferredSize()
  {
    return preferredSize;
  }

  public void addNotify()
  {
    super.addNotify();

    // Without a font of its own, the grid takes its parent's font, so a parent must be present
    // here.
    if (this.getFont()==null)
    {
      this.setFont(this.getParent().getFont());
    }

    // The header height is applied again after the font may have changed.
    super.setHeaderHeight(headerHeight);
  }

  public void validate()
  {
    // The scroll content is repainted directly, so that repaint is not suppressed; the final
    // repaint of the whole component is skipped while repaints are off.
    super.scrollContent.repaint();
    super.validate();
    this.repaint();
  }

  public void repaint()
  {
    if (repaintSuppressed)
    {
      return;
    }

    super.repaint();
  }

  public void setVisible(boolean isVisible)
  {
    super.setVisible(isVisible);
    // The inner grid is shown or hidden together with the component.
    super.grid.setVisible(isVisible);
  }

  void setRepaintEnabled(boolean repaintEnabled)
  {
    // The flag is stored inverted, so a new grid repaints by default.
    this.repaintSuppressed = !repaintEnabled;
  }
}
