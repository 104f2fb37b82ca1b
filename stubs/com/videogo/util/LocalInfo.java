// Stand-in for the EZVIZ camera SDK's LocalInfo, for this JVM (Robolectric) build only:
// in-memory screen metrics and the sound setting of the player screen.
package com.videogo.util;

public final class LocalInfo {

    private static final LocalInfo INSTANCE = new LocalInfo();

    private int screenWidth;
    private int screenHeight;
    private int navigationBarHeight;
    private boolean soundOpen = true;

    private LocalInfo() {
    }

    public static LocalInfo getInstance() {
        return INSTANCE;
    }

    public synchronized void setScreenWidthHeight(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public synchronized void setNavigationBarHeight(int height) {
        this.navigationBarHeight = height;
    }

    /** Sound is on unless something turned it off (nothing in this build does). */
    public synchronized boolean isSoundOpen() {
        return soundOpen;
    }
}
