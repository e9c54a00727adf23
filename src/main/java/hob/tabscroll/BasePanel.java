package hob.tabscroll;

import hob.ui.Paintable;
import hob.ui.Painter;
import hob.ui.WindowSupport;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Panel with a table of named properties, an optional Painter
 * for insets and background, a cached preferred size and an
 * explicit focus-traversal setting.
 */
public abstract class BasePanel
	extends java.awt.Panel
	implements Paintable
{

  private Painter painter;
  private Dimension fixedSize;
  /**
   * Tells a caller-given fixed size apart from a preferred size that was only cached, since both
   * share fixedSize.
   */
  private boolean hasFixedSize;
  private Insets customInsets;
  private boolean clearBackground;
  /**
   * 0 means not set and uses the AWT default; 1 and -1 force traversal on or off.
   */
  private int focusTraversalMode = 0;
  private Hashtable properties;

  /**
   * Constructs a new, empty BasePanel.
   */
  public BasePanel()
  {
  }

  /**
   * Constructs a BasePanel with the specified layout mgr.
   */
  protected BasePanel(LayoutManager layoutMgr)
  {
    super(layoutMgr);
  }

  /**
   * Gets a property by name, or null if it is not set.
   */
  public Object getProperty(String name)
  {
    Hashtable props = properties;
    if (props==null)
      return null;
    return props.get(name);
  }

  /**
   * Sets a property by name and returns its previous value.
   */
  public Object setProperty(String name,Object value)
  {
    // The table is created on first write, so panels without properties carry no Hashtable.
    Hashtable props = properties;
    if (props==null)
      props = properties = new Hashtable();
    return props.put(name, value);
  }

  /**
   * Gets the width of the panel.
   */
  public final int getContentWidth()
  {
    return getSize().width;
  }

  /**
   * Gets the height of the panel.
   */
  public final int getContentHeight()
  {
    return getSize().height;
  }

  /**
   * Sets whether this panel takes part in focus traversal
   * and passes the setting on to WindowSupport.
   */
  public final void setFocusTraversable(boolean keyboardTabTarget)
  {
    focusTraversalMode = keyboardTabTarget ? 1 : -1;
    WindowSupport.getInstance()
	.setComponentFocus(this, keyboardTabTarget);
  }

  /**
   * Returns the value given to setFocusTraversable(), or the
   * default behavior if it was never called.
   */
  public final boolean isFocusTraversable()
  {
    if (focusTraversalMode==0)
      return super.isFocusTraversable();
    return focusTraversalMode==1;
  }

  /**
   * Sets the painter used for insets and background.
   */
  public void setPainter(Painter painter)
  {
    this.painter = painter;
  }

  /**
   * Returns the installed painter, if any.
   */
  public Painter getPainter()
  {
    return painter;
  }

  public void reshape(int x,int y,int width,int height)
  {
    super.reshape(x,y,width,height);
    // Each move or resize validates again so children are laid out for the new bounds.
    validate();
  }

  /**
   * Sets a fixed preferred size; null removes it.
   */
  public void setFixedSize(Dimension size)
  {
    fixedSize = size;
    hasFixedSize = (size!=null);
  }


  /**
   * Computes the preferred size for this container.
   * May be overridden to specify a computed preferred size.
   */
  public Dimension computePreferredSize()
  {
    return super.preferredSize();
  }

  public void invalidate()
  {
    // invalidate clears only a cached size; a size set through setFixedSize survives.
    if (!hasFixedSize)
      fixedSize = null;
    super.invalidate();
  }

  public void refresh()
  {
    invalidate();
    repaint();
  }

  /**
   * Returns the fixed or cached preferred size; otherwise
   * computes it with computePreferredSize() and caches it
   * until the next call to invalidate().
   */

  public Dimension preferredSize()
  {
    Dimension fix = fixedSize;
    if (fix!=null)
      return fix;
    Dimension size = computePreferredSize();
    // The computed size is cached in fixedSize until the next invalidate.
    fixedSize = size;
    return size;
  }

  public void setCustomInsets(Insets customInsets)
  {
    this.customInsets = customInsets;
  }

  /**
   * Returns the painter's insets if a painter is set,
   * else the custom insets, else the default insets.
   */
  public Insets insets()
  {
    // A painter overrides custom insets, even when both are set.
    if (painter!=null)
      return painter.getInsets(this);
    if (customInsets!=null)
      return customInsets;
    return super.insets();
  }

  /**
   * Sets whether paint() clears the panel's bounds first.
   */
  public void setClearBackground(boolean b)
  {
    clearBackground = b;
  }

  /**
   * Clears the rectangle of the panel's bounds if clearing
   * is enabled.
   */
  protected void clearIfOpaque(Graphics g)
  {
    if (clearBackground) {
      // getBounds is in parent coordinates, so this clears the panel's own area only while it sits
      // at 0,0.
      Rectangle dims = getBounds();
      g.clearRect(dims.x,dims.y,dims.width,dims.height);
    }
  }

  /**
   * If a Painter is installed, lets it paint the whole panel.
   */
  protected void paintPainter(Graphics g)
  {
    Painter bg = getPainter();
    if (bg!=null) {
      Dimension size = getSize();
      bg.paint(this,g,0,0,size.width,size.height);
    }
  }

  public void paint(Graphics g)
  {
    // Order matters: clear first, then the painter, then children over both.
    clearIfOpaque(g);
    paintPainter(g);
    super.paint(g);
  }
  
}
