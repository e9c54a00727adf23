/*
 * Hosts one content component on a black panel. The component is either stretched to fill the
 * panel or laid out at its preferred size and aligned within the panel or clip. It is wrapped in
 * an AWT ScrollPane while it overflows and scrolling is enabled. Monitor regions and a clip, set
 * by setMonitorLayout or setMonitors, yield the current region, view bounds and dialog anchor.
 * Mouse moves on the connection bar's base row are forwarded to that bar.
 */
package hob.rdpsound;

import hob.a.widgets.LayoutPanel;
import hob.rdp.ImageSurface;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

class ContentPanel extends LayoutPanel implements MouseMotionListener {
	public ContentPanel() {
		setLayout(null);
		setBackground(Color.black);
		setOpaque(true);

		scrollable = true;
		// Default alignment until setPositioning is called.
		this.horizontalAlign = "auto";
		this.verticalAlign = "auto";
	}

	public Dimension preferredSize() {
		Component comp = this.content;

		if (comp != null) {
			return comp.getPreferredSize();
		}

		return super.preferredSize();
	}

	public void doLayout() {
		super.doLayout();

		Component comp = this.content;

		if (comp == null) {
			return;
		}

		Dimension dim = getSize();
		Rectangle bob = new Rectangle(0, 0, dim.width, dim.height);

		if (!this.fill) {
			// The clip is used only when clipping is enabled and a clip is set; otherwise the
			// whole panel is used.
			Rectangle region = (this.clipEnabled ? this.clip : null);
			if (region == null) {
				region = new Rectangle(dim);
			}
			Dimension size = this.content.getPreferredSize();
			Point pos = RdpSession2.computeDialogPosition(
					this.horizontalAlign, this.verticalAlign, region, region, size);
			// The position is clamped to the region's top-left, so a computed x of -112 in a
			// region at x 0 becomes 0.
			if (pos.x < region.x) {
				pos.x = region.x;
			}
			if (pos.y < region.y) {
				pos.y = region.y;
			}

			comp.setBounds(pos.x, pos.y, size.width, size.height);
			bob = new Rectangle(pos.x, pos.y, size.width, size.height);
		} else {
			comp.setBounds(bob);
		}

		// bob holds the content's bounds for the overflow test.
		updateScrollPane(dim.width, dim.height, bob);

		Component scrollPane = this.scrollPane;
		if (scrollPane != null) {
			scrollPane.setBounds(0, 0, dim.width, dim.height);
		}
	}

	/**
	 * Overflow means the right or bottom edge passes the panel. Content 1024 wide at x 0 in an 800
	 * wide panel is wrapped. When there is no overflow, or scrolling is off, the content is
	 * unwrapped back into the panel.
	 */
	private void updateScrollPane(int width, int height, Rectangle location) {
		int right = location.x + location.width;
		int bottom = location.y + location.height;

		Container scrollPane = this.scrollPane;
		if (this.scrollable && (right > width || bottom > height)) {
			if (scrollPane == null) {
				Component component = this.content;
				remove(component);

				scrollPane = this.scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
				Color background = this.scrollPane.getBackground();
				if (background == null) {
					background = getBackground();
				}
				// A black scroll pane background is replaced by light gray.
				if (Color.black.equals(background)) {
					scrollPane.setBackground(Color.lightGray);
				}

				scrollPane.add(component);

				add(scrollPane, "Center", 0);
			}
		} else if (scrollPane != null) {
			remove(scrollPane);

			scrollPane.remove(content);

			add(content, "Center", 0);

			this.scrollPane = null;
		}
	}

	public void reshape(int x, int y, int width, int height) {
		super.reshape(x, y, width, height);
	}

	void requestInputFocus() {
		this.content.requestFocus();
	}

	ImageSurface getSurface() {
		return this.contentData;
	}

	void setContent(Component component, ImageSurface endpoint) {
		// Setting the same component is a no-op. Otherwise the old one is removed and this panel
		// listens to the new one's mouse motion.
		if (content == component) {
			return;
		}

		if (content != null) {
			remove(content);
		}

		content = component;
		contentData = endpoint;

		if (content.getParent() != this) {
			add(content, "Center", 0);
		}

		content.addMouseMotionListener(this);
	}

	void setAutoLayout(boolean value) {
		scrollable = value;
	}

	void setResizing(boolean value) {
		this.fill = value;
	}

	Component getInputComponent() {
		return this.content;
	}

	ConnectionBar getConnectionBar() {
		return this.hoverTarget;
	}

	void setConnectionBar(ConnectionBar tag) {
		this.hoverTarget = tag;
	}

	public void mouseDragged(MouseEvent event) {
	}

	public void mouseMoved(MouseEvent event) {
		ConnectionBar bar = this.hoverTarget;
		if (bar == null) {
			return;
		}

		// Only an exact match with the bar's base y forwards x.
		if (event.getY() != bar.getBaseY()) {
			return;
		}

		bar.handleClick(event.getX());
	}

	public void setPositioning(boolean clipEnabled, String horizontalAlign, String verticalAlign) {
		this.clipEnabled = clipEnabled;
		this.horizontalAlign = horizontalAlign;
		this.verticalAlign = verticalAlign;
	}

	/**
	 * With a clip, each region is cut to the clip and shifted to its corner: region
	 * (1920,0,1920,1080) under clip (1920,0,1920,1080) becomes (0,0,1920,1080). Without a clip,
	 * the array is stored as given. The origin stored here enables setMonitors.
	 */
	public void setMonitorLayout(Rectangle[] regions, int current, Rectangle clip, Point origin) {
		Rectangle[] out = regions;

		if (clip != null && regions != null) {
			out = new Rectangle[regions.length];
			for (int i = 0; i < regions.length; i++) {
				out[i] = regions[i].intersection(clip);
				out[i].translate(-clip.x, -clip.y);
			}
		}

		this.origin = origin;
		this.regions = out;
		this.regionIndex = current;
		this.clip = clip;
	}

	public void setMonitors(Rectangle[] regions, int current) {
		Point origin = this.origin;
		// Does nothing until setMonitorLayout has supplied an origin.
		if (origin == null) {
			return;
		}

		// Move the regions by the origin and collect their union as the new clip.
		Rectangle[] newRegions = new Rectangle[regions.length];
		// A negative size makes the first union a copy of the first region. With origin (100,0),
		// regions (0,0,800,600) and (800,0,800,600) give clip (100,0,1600,600), then (0,0,800,600)
		// and (800,0,800,600).
		Rectangle clip = new Rectangle(-1, -1);
		int ox = origin.x;
		int oy = origin.y;

		for (int i = 0; i < newRegions.length; ++i) {
			Rectangle region = new Rectangle(regions[i]);
			region.translate(ox, oy);
			newRegions[i] = region;

			clip = clip.union(region);
		}

		// Make the regions relative to the clip's corner.
		int tx = -clip.x;
		int ty = -clip.y;

		for (int i = 0; i < newRegions.length; ++i) {
			newRegions[i].translate(tx, ty);
		}

		this.regions = newRegions;
		this.regionIndex = current;
		this.clip = clip;
	}

	public Rectangle getCurrentRegion() {
		Rectangle[] regions = this.regions;
		if (regions == null) {
			return null;
		}

		Component content = this.content;
		if (content == null) {
			return null;
		}

		Rectangle region = regions[this.regionIndex];
		// A copy is returned, so callers such as getDialogAnchor can translate it.
		return new Rectangle(region);
	}

	public Rectangle getViewBounds() {
		Component content = this.content;
		if (content == null) {
			return null;
		}

		Rectangle[] regions = this.regions;
		if (regions == null) {
			// Without regions, the view is the whole content at 0,0.
			return new Rectangle(content.getSize());
		}

		return this.getCurrentRegion();
	}

	/**
	 * Screen bounds of the current monitor region, which the session's dialogs are centred on;
	 * null without a monitor layout or while the content is not showing.
	 */
	Rectangle getDialogAnchor() {
		Rectangle region = this.getCurrentRegion();
		if (region == null || !this.content.isShowing()) {
			return null;
		}

		Point location = this.content.getLocationOnScreen();
		// Shifts the content-relative region to screen coordinates.
		region.translate(location.x, location.y);
		return region;
	}

	/**
	 * Set by setAutoLayout; enables wrapping in a scroll pane.
	 */
	private boolean scrollable;
	/**
	 * Set by setResizing; true stretches the content over the panel.
	 */
	private boolean fill;
	private boolean clipEnabled;
	private Component content;
	private ImageSurface contentData;
	private ScrollPane scrollPane;
	private ConnectionBar hoverTarget;

	private Point origin;
	/**
	 * Relative to the clip's corner whenever a clip was given.
	 */
	private Rectangle [] regions;
	private int regionIndex;
	private Rectangle clip;

	private String horizontalAlign;
	private String verticalAlign;
}
