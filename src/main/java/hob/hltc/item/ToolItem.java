/*
 * Holds one toolbar entry's id, label and images, together with the flat ImageButton that shows
 * it. setFlags decodes a bit mask into five state flags, and of these only the active flag reaches
 * the button, by pressing or releasing it. When the button is used it calls selectItem with an
 * event code, which passes that code and this item's id to the manager.
 */
package hob.hltc.item;

import hob.hltc.compress.ItemManager;
import hob.hltc.item.menu.ImageButton;

import java.awt.Image;

public class ToolItem {
    private long itemId;
    private String label;
    private Image icon;
    private Image image;
    private final ImageButton button;
    private boolean dimmed = false;
    private boolean highlighted = false;
    private boolean flat = false;
    private boolean menuOpen = false;
    private boolean active = false;
    private final ItemManager manager;

    /**
     * The button is built from image, not icon, and uses the label as both its text and its
     * tooltip. It reports event code 0 and has this item as its owner.
     */
    public ToolItem(ItemManager manager, long itemId, String label, Image icon, Image image) {
        this.manager = manager;
        this.itemId = itemId;
        this.label = label;
        this.icon = icon;
        this.image = image;
        // button type 1: flat button
        this.button = new ImageButton(image, label, label, null, 1, this, 0);
    }

    /**
     * Only mask is read, and the other five parameters are not used. For example, mask 0x8021 sets
     * dimmed, flat and active, and clears highlighted and menuOpen.
     */
    public void setFlags(long handle, int index, int iconIndex, int itemFlags, int enabledFlags, int mask) {
        // Every call writes all five flags, so a cleared bit also clears the flag that was set
        // before.
        this.setDimmed((mask & 0x1) != 0);
        this.setHighlighted((mask & 0x10) != 0);
        this.setFlat((mask & 0x20) != 0);
        this.setMenuOpen((mask & 0x40) != 0);
        this.setActive((mask & 0x8000) != 0);
    }

    public long getId() {
        return this.itemId;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
        // Keeps the button text in step with the label, but the tooltip still shows the label
        // given at construction.
        this.button.setText(label);
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    /**
     * Only stores the image; the button keeps drawing the image that was passed to the
     * constructor.
     */
    public void setImage(Image image) {
        this.image = image;
    }

    public ImageButton getButton() {
        return this.button;
    }

    public void selectItem(int itemType) {
        // itemType is the button's event code: 0 or 1 from the toggle, or 3, 2 or 4 from the
        // context menu entries.
        this.manager.handleItemEvent(itemType, this.itemId);
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public boolean isMenuOpen() {
        return this.menuOpen;
    }

    public void setMenuOpen(boolean menuOpen) {
        this.menuOpen = menuOpen;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        // Active maps to the button's pressed look; for this flat button, releasing can also hide
        // its open context menu.
        this.active = active;
        if (active) {
            this.button.markPressed();
        } else {
            this.button.markReleased();
        }
    }
}
