/*
 * Builds the context menu for a tool item's button: three hover entries, each with an icon and a
 * label, that send event codes 3, 2 and 4 to the item when chosen.
 */
package hob.hltc.item.menu;

import hob.hltc.RdpConstants;
import hob.hltc.item.ToolItem;

import java.awt.Frame;
import java.awt.Image;

public class ItemContextMenu extends ButtonMenu {

    public ItemContextMenu(Frame f, ImageButton button) {
	super(f, button);
    }

    // Adds the menu entries as hover buttons (type 2) sending their event codes to the item
    public void addItems(ToolItem item) {
	ImageButton b;
	Image im = ClockBar.loadIcon("/hob/hltc/twpj/tools/windows.raw");
	b = new ImageButton(im, RdpConstants.windowsLabel, null,
			    null, 2, item, 3);
	// Entries appear top to bottom in the order they are added, because the menu lays them out in
	// one column.
	addComponent(b);

	im = ClockBar.loadIcon("/hob/hltc/twpj/tools/navigate_minus.raw");
	b = new ImageButton(im, RdpConstants.navigateMinusLabel, null,
			    null, 2, item, 2);
	addComponent(b);

	im = ClockBar.loadIcon("/hob/hltc/twpj/tools/delete2.raw");
	b = new ImageButton(im, RdpConstants.deleteLabel, null,
			    null, 2, item, 4);
	addComponent(b);
    }
}
