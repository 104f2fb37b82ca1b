// Stand-in for the QBadgeView library's Badge interface, for this JVM (Robolectric) build only.
package q.rorbin.badgeview;

import android.view.View;

/** A badge drawn over a target view: a number, a dot (-1) or nothing (0). */
public interface Badge {
    Badge bindTarget(View targetView);

    Badge setBadgeNumber(int badgeNumber);

    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setBadgePadding(float padding, boolean isDpValue);
}
