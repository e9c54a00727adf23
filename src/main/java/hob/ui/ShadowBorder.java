/*
 * Paints a two-line bevel around a rectangle in one of three types: raised, lowered, or broken,
 * which is raised without its inner highlight. The constructor packs the type into the low four
 * bits and the side flags into bits 4 to 7 of one style int, and paint unpacks them. Colours left
 * null are derived from the component's background.
 */
package hob.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

public class ShadowBorder extends Painter
{
	public ShadowBorder(int type)
	{
		this(type, null, null);
	}

	public ShadowBorder(int type, Color upperHighlight, Color upperShadow)
	{
		this(type, upperHighlight, upperShadow, TOP | LEFT | BOTTOM | RIGHT);
	}

	public ShadowBorder(int type, Color upperHighlight, Color upperShadow, int sideMask)
	{
		super(new Insets(2, 2, 2, 2));
		// RAISED = 0, LOWERED = 1, BROKEN = 2
		if (type < 0 || type >= N_TYPES)
			throw new IllegalArgumentException("unknown type " + type);

		this.upperHighlight = upperHighlight;
		this.upperShadow = upperShadow;
		// SIDE_MASK clears the low four bits of sideMask, so a stray low bit there cannot change
		// the type.
		style = (sideMask & SIDE_MASK) | type;
	}

	private Color upperHighlight;
	private Color lowerHighlight;
	private Color upperShadow;
	private Color lowerShadow;
	private int style;

	public void paint(Component c, Graphics g, int x, int y, int w, int h)
	{
		// The caller's colour and origin are saved here and restored at the end, since the
		// Graphics belongs to the caller.
		Color o = g.getColor();
		g.translate(x, y);

		Color hi = upperHighlight;
		if (hi == null)
			hi = c.getBackground().brighter();

		// Without explicit lower colours, hi2 is hi brightened once more and sh2 is sh darkened
		// once more, giving outer and inner tones.
		Color hi2 = lowerHighlight;
		if (hi2 == null)
			hi2 = hi.brighter();

		Color sh = upperShadow;
		if (sh == null)
			sh = c.getBackground().darker();

		Color sh2 = lowerShadow;
		if (sh2 == null)
			sh2 = sh.darker();

		boolean top = (style & TOP) != 0;
		boolean left = (style & LEFT) != 0;
		boolean bottom = (style & BOTTOM) != 0;
		boolean right = (style & RIGHT) != 0;

		int leftOff = left ? 1 : 0;
		int topOff = top ? 1 : 0;
		int rightOff = right ? 1 : 0;
		int bottomOff = bottom ? 1 : 0;

		// Doubled offsets move the inner lines past both lines of a neighbouring side. With left
		// and right present and w of 10, the inner top line runs from x 2 to 10-2-1=7.
		int doubleLeft = leftOff << 1;
		int doubleRight = rightOff << 1;
		int doubleBottom = bottomOff << 1;

		int t = style & TYPE_MASK;

		// The constructor limits the type to 0, 1 or 2, so this branch handles only the lowered
		// type; it draws all four sides and ignores the side flags.
		if (t != RAISED && t != BROKEN) {
			// lowered
			g.setColor(sh);
			g.drawLine(0, 0, 0, h - 1);
			g.drawLine(1, 0, w - 1, 0);

			g.setColor(sh2);
			g.drawLine(1, 1, 1, h - 2);
			g.drawLine(2, 1, w - 2, 1);

			g.setColor(hi2);
			g.drawLine(1, h - 1, w - 1, h - 1);
			g.drawLine(w - 1, 1, w - 1, h - 2);

			g.setColor(hi);
			g.drawLine(2, h - 2, w - 2, h - 2);
			g.drawLine(w - 2, 2, w - 2, h - 3);
		} else {
			// raised; the broken type leaves out the inner highlight
			g.setColor(hi2);
			// The outer left and right lines stop one pixel short when the bottom side is drawn,
			// so that corner row is left to the bottom line.
			if (left)
				g.drawLine(0, 0, 0, h - bottomOff - 1);
			if (top)
				g.drawLine(leftOff, 0, w - rightOff - 1, 0);

			g.setColor(hi);
			if (left && t != BROKEN)
				g.drawLine(1, topOff, 1, h - doubleBottom - 1);
			if (top && t != BROKEN)
				g.drawLine(doubleLeft, 1, w - doubleRight - 1, 1);

			g.setColor(sh2);
			if (bottom)
				g.drawLine(0, h - 1, w - 1, h - 1);
			if (right)
				g.drawLine(w - 1, 0, w - 1, h - bottomOff - 1);

			g.setColor(sh);
			if (bottom)
				g.drawLine(leftOff, h - bottomOff - 1, w - rightOff - 1, h - bottomOff - 1);
			if (right)
				g.drawLine(w - rightOff - 1, topOff, w - rightOff - 1, h - doubleBottom - 1);
		}

		g.translate(-x, -y);
		g.setColor(o);
	}

	protected static final int N_TYPES = 3;

	protected static final int SIDE_MASK = 0xfff0;

	protected static final int RAISED = 0;
	protected static final int LOWERED = 1;
	protected static final int BROKEN = 2;

	protected static final int TYPE_MASK = 0xf;
	protected static final int TOP = 1 << 4;
	protected static final int LEFT = 1 << 5;
	protected static final int BOTTOM = 1 << 6;
	protected static final int RIGHT = 1 << 7;
}
