/*
 * Fixed-size array of bitmap cache slots that is filled lazily: getSlot creates a slot the first
 * time an index is asked for, and clearSlots empties every slot, handing each held bitmap back to
 * the display driver.
 */
package hob.rdp;

final class BitmapCacheSlotTable
{
    private final int slotCount;
    private final int slotSize;
    private final BitmapCacheSlot[] slots;

    BitmapCacheSlotTable(int count, int size)
    {
        slotCount = count;
        slotSize = size;
        slots = new BitmapCacheSlot[count];
    }

    void clearSlots(DisplayDriver display)
    {
        BitmapCacheSlot[] slots_ = slots;
        int count = slotCount;

        for (int i = 0; i < count; i++)
        {
            BitmapCacheSlot slot = slots_[i];
            if (slot == null)
                continue;

            Object bitmap = slot.getBitmap();

            slots_[i] = null;
            if (bitmap != null)
                display.freeBitmap(bitmap);
        }
    }
    
    /**
     * The index must lie in 0..count-1; any other index throws ArrayIndexOutOfBoundsException.
     */
    BitmapCacheSlot getSlot(int index)
    {
        BitmapCacheSlot slot = slots[index];
        if (slot == null)
        {
            // The table's size value becomes the new slot's bitsPerPixel.
            slot = new BitmapCacheSlot(slotSize);
            slots[index] = slot;
        }
        return slot;
    }
}
