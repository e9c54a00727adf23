package hob.hltc.item.menu;

import hob.a.widgets.ImagePanel;
import hob.a.widgets.TextLabel;
import hob.hltc.item.ToolItem;
import hob.tabscroll.WrapperPanel;
import hob.ui.SwingUtils;
import hob.ui.WindowSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

    /**
     * A panel with an icon and a text label whose paint, mouse and key behaviour depend on
     * buttonType; type 3 has no border and its only behaviour is passing left presses to the
     * superclass.
     */
    public class ImageButton extends WrapperPanel implements KeyListener, 
					       MouseListener {

	private Image icon;

	private TextLabel label;

	private String text; // Tooltip text

	private ImagePanel iconLabel;

	private boolean pressed;

	// 0: normal, 1: flat, 2: hover (menu entry),
	// 3: left presses are passed to the superclass
	private int buttonType;

	private boolean highlighted;
	
	private ButtonMenu menu;

	private boolean menuVisible;

	// 0: left button, 2: right button
	private int mouseButton;

	// Event code passed to the item when the button is activated
	private final int index; 

	// Parent ToolItem
	private final ToolItem item;

	// Indicates that a button press was started
        // for this button and is expected to be completed.
	private boolean armed;

	/**
	 * The label shows text while tip becomes the tooltip; hover buttons (type 2) never get a
	 * tooltip. Listeners are added only with an item, since the handlers call item.selectItem.
	 */
	public ImageButton(Image icon, String text, String tip, Dimension dim, int type, ToolItem item, int index) {
	    this.icon = icon;
	    this.text = tip;
            buttonType = type;
	    this.item = item;
	    this.index = index;
	    this.setFocusTraversable(false);
	    iconLabel = new ImagePanel(this.icon);
	    label = new TextLabel(text);
	    label.setOpaque(true);
	    // A freshly created label has no parent, so this branch is not taken here.
	    if (label.getParent() != null)
		iconLabel.setBackground(label.getParent().getBackground());
	    if (this.text != null) {
		if (2 != type) {
		    new Tooltip(this.text, this); 
		}
	    }
	    if (dim == null)
		dim = new Dimension(150, 25);
	    this.setFixedSize(dim);
	    if (item != null) {
		// We need this listener to receive notifications when
		// the user presses one of the mouse keys.
		this.addMouseListener(this);
		this.addKeyListener(this);
	    }
	    setLayout(new GridBagLayout());
	    GridBagConstraints cs = new GridBagConstraints();
	    cs.anchor = GridBagConstraints.CENTER;
	    cs.fill = GridBagConstraints.NONE;
	    cs.insets = new Insets(1, 2, 2, 0);
	    add(iconLabel, cs);
	    cs.anchor = GridBagConstraints.WEST;
	    cs.fill = GridBagConstraints.BOTH;
	    cs.weightx = 1;
	    cs.weighty = 1;
	    cs.insets = new Insets(2, 4, 2, 2);
	    cs.gridwidth = GridBagConstraints.REMAINDER;
	    add(label, cs);
	}

	// Enforces a minimum size of 150x25.
	public Dimension computePreferredSize() {
	    // Each axis is raised separately, e.g. 120x30 becomes 150x30.
	    Dimension d = super.computePreferredSize();
	    if (d == null)
		d = new Dimension(150, 25);
	    else {
		if (d.width < 150)
		    d.width = 150;
		if (d.height < 25)
		    d.height = 25;
	    }
	    return d;
	}

	// Paints the border matching the button type.
	public void paint(Graphics g) {
	    super.paint(g);

            if (buttonType == 0) {
		paintInnerBorder();
		paintBevel(g);
            } else if (buttonType == 1) {
		paintBevel(g);
            } else if (buttonType == 2) {
		// The background is set when
		// the mouse enters the button area.
		paintHoverBorder(g);
            }
	}

	private void paintHoverBorder(Graphics g) {
	    Dimension d = this.getSize();
	    g.setColor(Color.gray);
	    g.drawRect(0, 0, d.width-1, d.height-1);
	}

        // Paints a dotted focus rectangle inside the label.
	private void paintInnerBorder() {
	    // Draws straight onto the label's graphics outside its paint cycle; the parent must be
	    // present when not highlighted. The step of two pixels gives the dotted look.
	    Graphics g = label.getGraphics();
	    if (highlighted)
		g.setColor(Color.black);
	    else 
		g.setColor(this.getParent().getBackground());
	    Dimension d = label.getSize();
	    for (int i = 2; i < d.width - 2; i++, i++) {
		g.drawLine(i, 1, i, 1);
		g.drawLine(i, d.height-2, i, d.height-2);
	    }
	    for (int i = 2; i < d.height - 2; i++, i++) {
		g.drawLine(1, i, 1, i);
		g.drawLine(d.width-2, i, d.width-2, i);
	    }
	}

        private void paintBevel(Graphics g) {
	    // Paint a border around this image button
	    // to illustrate its boundaries/status.
	    Dimension d = this.getSize();
	    if (!pressed) {
		// Paint upper bevel in bright white.
		g.setColor(Color.white);
		// Draw top line
		g.drawLine(0, 0, d.width-1, 0);
		// Draw line on left side
		g.drawLine(0, 0, 0, d.height-1);
		// Inner upper bevel in the parent's background color.
		g.setColor(this.getParent().getBackground());
		// Draw top line
		g.drawLine(1, 1, d.width-2, 1);
		// Draw line on left side
		g.drawLine(1, 2, 1, d.height-1);

		// Paint lower bevel in dark gray
		g.setColor(Color.darkGray);
		// Draw bottom line
		g.drawLine(0, d.height-1, d.width-1, d.height-1);
		// Draw line at right
		g.drawLine(d.width-1, 0, d.width-1, d.height-1);
		// Inner lower bevel in gray.
		g.setColor(Color.gray);
		// Draw bottom line
		g.drawLine(1, d.height-2, d.width-2, d.height-2);
		// Draw line at right
		g.drawLine(d.width-2, 1, d.width-2, d.height-2);		
	    } else {
		// To paint a beveled border for an active
		// button we reverse the beveling;
		// Paint upper bevel in dark gray.
		g.setColor(Color.darkGray);
		// Draw top line
		g.drawLine(0, 0, d.width-1, 0);
		// Draw line on left side
		g.drawLine(0, 0, 0, d.height-1);
		// Inner upper bevel in gray.
		g.setColor(Color.gray);
		// Draw top line
		g.drawLine(1, 1, d.width-2, 1);
		// Draw line on left side
		g.drawLine(1, 2, 1, d.height-1);

		// Paint lower bevel in white.
		g.setColor(Color.white);
		// Draw bottom line
		g.drawLine(0, d.height-1, d.width-1, d.height-1);
		// Draw line at right
		g.drawLine(d.width-1, 0, d.width-1, d.height-1);
		// Inner lower bevel in the parent's background color.
		g.setColor(this.getParent().getBackground());
		// Draw bottom line
		g.drawLine(1, d.height-2, d.width-2, d.height-2);
		// Draw line at right
		g.drawLine(d.width-2, 1, d.width-2, d.height-2);
	    }
	}

	private void setHighlightColors(boolean cond) {
	    if (!cond) {
		label.setBackground(this.getParent().getBackground());
		label.setForeground(Color.black);
	    } else {
		label.setBackground(new Color(0, 0, 128));
		label.setForeground(Color.white);
	    }
	    label.repaint();
	}

	/**
	 * Unknown types fall back to normal so later mark calls behave like type 0.
	 */
	private void resetButtonType() {
	    System.out.println("Wrong button type:" + buttonType);
	    System.out.println("Change button to normal button type.");
	    buttonType = 0;
	}

	// Make sure the menu is not leaving the screen boundaries
	private Point adjustForScreen(Point loc) {
	    // If the menu does not fit right of or below the point, it opens to the left or above
	    // instead. Example: screen width 1024, x 900, menu width 200 gives x 700.
	    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
	    Dimension dMenu = this.menu.getSize();

	    int x = loc.x;
	    int y = loc.y;
	    // Check maximum size
	    int rx = 0; // Right x
	    int by = 0; // Bottom y
            if (dMenu.width < d.width - x) 
		rx = x;
	    else 
		rx = x - dMenu.width;

	    if (dMenu.height < d.height - y) 
		by = y;
	    else 
		by = y - dMenu.height;
	    return new Point(rx, by);
	}

        // Adds the offsets of the component and its parents up to
        // the enclosing menu, frame or window.
        private Point toRootPoint(Component c, Point loc) {
	    // Stops after adding the first ButtonMenu, Frame or Window offset, giving a point relative
	    // to that root.
	    int x = loc.x + WindowSupport.getComponentX(c);
	    int y = loc.y + WindowSupport.getComponentY(c);
	    Component p = c.getParent();
	    while (p != null) {
		x += WindowSupport.getComponentX(p);
		y += WindowSupport.getComponentY(p);
		if (p instanceof ButtonMenu
		    || p instanceof Frame
		    || p instanceof Window)
		    break;
		p = p.getParent();
	    }
	    return new Point(x, y);
	}

	// Hides the menu holding the button and all menus above it.
	private void closeParentMenu(ImageButton button) {
	    Container c = button.getParent();
	    if (!(c instanceof ButtonMenu))
		return;
	    ButtonMenu menu = (ButtonMenu)c;
	    ImageButton btn = menu.getButton();
	    if (btn instanceof ImageButton) {
		closeParentMenu((ImageButton)btn);
	    }
	    menu.setVisible(false);
	}

	/**
	 * Depth first: deeper submenus are hidden before their owning button's menu.
	 */
	private void closeSubmenus(ButtonMenu menu) {
	    int i, j;
	    j = menu.getComponentCount();
	    for (i = 0; i < j; i++) {
		Component c = menu.getComponent(i);
		if (c instanceof ImageButton) {
		    ImageButton btn = (ImageButton)c;
		    if (btn.isMenuShown()) {
			closeSubmenus(btn.menu);
			btn.hideMenu();
		    }
		}
	    }
	}

	// Hides the ButtonMenu holding the button and
	// gives the focus back to the menu's button.
	private void dismissMenu(ImageButton button) {
	    Container c = button.getParent();
	    if (c instanceof ButtonMenu) {
		ButtonMenu menu = (ButtonMenu)c;
		menu.setVisible(false);
		menu.getButton().requestFocus();
	    }
	}

        // PUBLIC METHODS

	public void markPressed() {
            if (buttonType == 0) {
		highlighted = true;
		repaint();
            } else if (buttonType == 1) {
		if (armed)
		    armed = false;
		pressed = true;
		repaint();
            } else if (buttonType == 2) {
		setHighlightColors(true);
            } else 
		resetButtonType();
	}

	/**
	 * Type 1 release is skipped once after a right press that opened the menu, so the menu stays
	 * visible; armed is cleared so the next release hides it.
	 */
	public void markReleased() {
            if (buttonType == 0) {
		highlighted = false;
		repaint();
            } else if (buttonType == 1) {
		// Keep the button pressed while the menu opened
		// by the right mouse button is shown.
		if (isMenuShown() && mouseButton == 2 && armed) {
		    armed = false;
		    return;
		}
		pressed = false;
		if (this.menu != null && isMenuShown()) {
		    this.hideMenu();
		}
		repaint();
            } else if (buttonType == 2) {
		setHighlightColors(false);
            } else
		resetButtonType();
	}

        // INTERFACE KeyListener
	public void keyPressed(KeyEvent e) {
	    if (buttonType == 0) {
		if (e.getKeyCode() == KeyEvent.VK_SPACE) {
		    pressed = true;
		    repaint();
		}
	    } else if (buttonType == 2) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		    item.selectItem(index);
		    closeParentMenu(this);
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
		    dismissMenu(this);
		}
	    } else if (buttonType == 1) {
		// Enter on a flat button sends this button's code, not the 0/1 toggle used by mouse
		// presses.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		    item.selectItem(index);
		    hideMenu();
		}
	    }
	}

	public void keyReleased(KeyEvent e) {
	    if (buttonType == 0) {
		if (e.getKeyCode() == KeyEvent.VK_SPACE) {
		    pressed = false;
		    repaint();
		}
	    }
	}

	public void keyTyped(KeyEvent e) {
	}

        // INTERFACE MouseListener
	public void mouseClicked(MouseEvent e) {
	}

	// Hover buttons are highlighted and close the
	// other open submenus.
	public void mouseEntered(MouseEvent e) {
	    if (buttonType == 2) {
		setHighlightColors(true);
		if (menu != null) {
		    closeSubmenus(menu);
		    if (isMenuShown()) {
			this.hideMenu();
		    }
		} else {
		    Container parent = this.getParent();
		    if (parent instanceof ButtonMenu)
			closeSubmenus((ButtonMenu)parent);
		}
	    }
	}

	public void mouseExited(MouseEvent e) {
	    if (buttonType == 2) {
		setHighlightColors(false);
	    }
	}

	public void mousePressed(MouseEvent e) {
	    Container parent = null;
	    int mask = e.getModifiers();
	    // Every press arms the button; markPressed and markReleased clear it for type 1.
	    armed = true;

	    if ((mask & InputEvent.BUTTON1_MASK) != 0) {
		mouseButton = 0;
		if (buttonType == 0) {
		    hideMenu();
		    // Make it feel like pressing the button.
		    pressed = true;
		    FocusEvent fe = new FocusEvent(iconLabel, 
						   FocusEvent.FOCUS_GAINED);
		    requestFocus();
		    processFocusEvent(fe);
		} else if (buttonType == 1) {
		    // Codes 0 and 1 toggle the pressed state.
		    if (index == 0 || index == 1) {
			if (!pressed) {
			    item.selectItem(0);
			    pressed = true;
			} else {
			    item.selectItem(1);
			    pressed = false;
			}
			repaint();
		    } else {
			item.selectItem(index);
		    }
		    hideMenu();	
		} else if (buttonType == 2) {
		    item.selectItem(index);
		    // We have to close the menu we are a member of.
		    closeParentMenu(this);
		} else if (buttonType == 3) {
		    super.processMouseEvent(e);
		}
	    } else if ((mask & InputEvent.BUTTON3_MASK) != 0) {
		mouseButton = 2;
		// Only type 1 and 2 react to the right button; type 1 also sends code 1 and stays pressed.
		if (buttonType == 1 || buttonType == 2) {
		    if (menu != null) {
			// Build a position relative to the root window
			// and keep the menu on the screen.
			Point rel = toRootPoint(e.getComponent(), 
						e.getPoint());
			rel = adjustForScreen(rel);
			menu.setLocation(rel);
			showMenu();
		    }
		    if (buttonType == 1) {
			if (!pressed) {
			    pressed = true;
			}
			System.out.println("MousePressed=" + item.getLabel());
			item.selectItem(1);
			this.repaint();
		    }
		}
	    }	   
	}

	public void mouseReleased(MouseEvent e) {
	    if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
		if (buttonType == 0) {
		    pressed = false;
		    FocusEvent fe = new FocusEvent(iconLabel, 
						   FocusEvent.FOCUS_GAINED);
		    processFocusEvent(fe);
		}
	    }	   
	}

        // CUSTOM METHODS
	public void setText(String text) {
	    label.setText(text);
	}

	public void showContextMenu(Container c, ImageButton button) {
	    if (buttonType == 0) {
		System.out.println("Context menu is not supported for"
				   + " button type " 
				   + "IM_BTN_NORMAL");
		return;
	    }
	    
	    Frame f = SwingUtils.frameOf(c);
	    if (f == null)
		return;
	    // The menu is built once and reused; a second call leaves the existing menu as it is.
	    if (menu == null) {
		menu = new ItemContextMenu(f, button);
		((ItemContextMenu)menu).addItems(item);
		menu.pack();
	    } else {
		System.out.println("This image button still has"
				   + " a context menu");
	    }
	}

	public void showMenu() {
	    if (menu == null)
		return;
	    // An empty menu is never shown, so menuVisible stays false.
	    if (menu.getComponentCount() == 0)
		return;
	    // Make sure all components are drawn
	    menu.repaint();
	    menu.setVisible(true);
	    menuVisible = true;
	}

	public void hideMenu() {
	    if (menu == null)
		return;
	    menu.setVisible(false);
	    menuVisible = false;
	}

	public boolean isMenuShown() {
	    return menuVisible;
	}
    }
