package cn.com.broadlink.econtrol.plus.view.scrollview;

/**
 * Tells a ScrollableLayout whether its inner content can still scroll.
 */
public interface CanScrollVerticallyDelegate {
    /** As View.canScrollVertically: a negative direction asks about scrolling up, positive down. */
    boolean canScrollVertically(int direction);
}
