package hob.hltc.compress;

import hob.hltc.item.ToolItem;
import hob.hltc.item.menu.ClockBar;
import hob.hltc.item.menu.ImageButton;
import hob.rdpsound.RdpSettings2;
import hob.rdpsound.SessionWindow2;
import hob.ui.WidgetFactory;

import java.awt.Container;
import java.io.IOException;
import java.util.Vector;

/**
 * Task bar of a seamless session: one tool item per remote application window, shown as buttons
 * on a clock bar below the session display. The item buttons report their events here.
 */
public class ItemManager {

	/** Item event codes sent by the item buttons and their menus. */
	public static final int ITEM_ACTIVATE = 0;
	public static final int ITEM_DEACTIVATE = 1;
	public static final int ITEM_MINIMIZE = 2;
	public static final int ITEM_RESTORE = 3;
	public static final int ITEM_CLOSE = 4;

	private final RdpSettings2 settings;
	private final TrueWindowsPeer peer;
	private final SessionWindow2 session;
	private final WidgetFactory factory;
	private final ClockBar bar;
	/**
	 * Item order here is the order of the buttons on the bar, since both are added together.
	 */
	private final Vector items = new Vector();

	/**
	 * @param settings the session settings
	 * @param peer the seamless display peer, or null
	 * @param session the session window the bar belongs to
	 * @param factory the widget factory of the session window
	 * @param toolbarItems labels of the items shown from the start, or null
	 */
	public ItemManager(RdpSettings2 settings, TrueWindowsPeer peer, SessionWindow2 session,
			WidgetFactory factory, String[] toolbarItems) {
		this.settings = settings;
		this.peer = peer;
		this.session = session;
		this.factory = factory;
		this.bar = new ClockBar(session);
		if (toolbarItems != null)
			for (int i = 0; i < toolbarItems.length; i++) {
				// Ids start at 1, one more than the position in toolbarItems. handleItemEvent
				// finds items by this id.
				ToolItem item = new ToolItem(this, i + 1, toolbarItems[i], null, null);
				items.addElement(item);
				bar.addItem(item.getButton());
			}
	}

	/** Adds the task bar to the container at the given layout position. */
	public void addTo(Container container, String position) {
		container.add(bar, position);
	}

	/**
	 * Handles an event of the item with the given id: activating it makes it the only active
	 * item, deactivating releases its button, minimizing minimizes the session window, restoring
	 * activates it again and closing removes it from the bar.
	 */
	public void handleItemEvent(int code, long itemId) {
		ToolItem item = findItem(itemId);
		if (item == null)
			return;
		switch (code) {
		case ITEM_ACTIVATE:
		// Restoring is handled like activating.
		case ITEM_RESTORE:
			// Only one item is active at a time, so every other active item is released before
			// this one is set.
			for (int i = 0; i < items.size(); i++) {
				ToolItem other = (ToolItem)items.elementAt(i);
				if (other != item && other.isActive())
					other.setActive(false);
			}
			item.setActive(true);
			break;
		case ITEM_DEACTIVATE:
			item.setActive(false);
			break;
		case ITEM_MINIMIZE:
			item.setActive(false);
			session.minimizeWindow();
			break;
		case ITEM_CLOSE:
			// Removing the last item ends the whole session. An error on stopping is reported, not
			// thrown.
			items.removeElement(item);
			ImageButton button = item.getButton();
			bar.removeItem(button);
			if (items.isEmpty())
				try {
					session.stop();
				}
				catch (IOException ex) {
					settings.reportErrorWithCause("failed to end the session", ex);
				}
			break;
		default:
			break;
		}
	}

	/**
	 * Linear search by id. An unknown id returns null, and handleItemEvent then does nothing.
	 */
	private ToolItem findItem(long itemId) {
		for (int i = 0; i < items.size(); i++) {
			ToolItem item = (ToolItem)items.elementAt(i);
			if (item.getId() == itemId)
				return item;
		}
		return null;
	}
}
