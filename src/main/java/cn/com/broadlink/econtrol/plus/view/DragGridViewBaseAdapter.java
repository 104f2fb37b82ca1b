package cn.com.broadlink.econtrol.plus.view;

/**
 * What a DragGridView needs from its adapter to move items while they are dragged.
 */
public interface DragGridViewBaseAdapter {

    /** Moves the item at originalPosition to newPosition, shifting the items between. */
    void reorderItems(int originalPosition, int newPosition);

    /** Draws the item at hidePosition invisible (the dragged one); -1 shows every item. */
    void setHideItem(int hidePosition);

    /** Removes the item at removePosition. */
    void removeItem(int removePosition);

    /** Height of one cell in pixels; the grid sizes itself by it when its height is not fixed. */
    int getItemHeight();
}
